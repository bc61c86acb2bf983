/*
 * Serves a fixed in-memory byte array to the speech SDK as a pull audio source. The SDK calls
 * read() with its buffer and gets up to that many bytes, and close() releases the array stream.
 */
package com.draretra.lib.lua.azure.msstt;

import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class OpusAudioInputStream extends PullAudioInputStreamCallback {

    private ByteArrayInputStream stream;

    public OpusAudioInputStream(byte[] data) {
        stream = new ByteArrayInputStream(data);
    }

    @Override
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int read(byte[] bytes) {
        long len = 0;
        try {
            len = this.stream.read(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("Read " + e);
            len = 0;
        }
        return (int) Math.max(0, len);
    }
}
