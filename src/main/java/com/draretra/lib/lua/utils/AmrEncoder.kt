/*
 * Encodes a whole PCM stream into AMR narrowband bytes in memory with a platform MediaCodec
 * encoder. pcm2Amr configures and starts a fresh encoder, then alternates between feeding one
 * 320-byte read and draining any ready output into a ByteArrayOutputStream. At the end it stops
 * and releases the encoder and returns the collected bytes.
 */
package com.draretra.lib.lua.utils

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

class AmrEncoder {

    /**
     * Assigned anew by each pcm2Amr call and released before that call returns.
     */
    private lateinit var encoder: MediaCodec


    fun pcm2Amr(inputStream: InputStream): ByteArray {
        Log.i(TAG, "pcm2Amr")
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
        // 8000 Hz mono at 12200 bit/s is the 12.2 kbit/s AMR-NB mode, which is 244 bits per 20 ms
        // frame.
        val mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12200)
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024)

        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        Log.i(TAG, "pcm2Amr init finish")
        // With 16-bit samples, 320 bytes is 160 samples, which is 20 ms at 8000 Hz.
        val bufferSize = 320
        val buffer = ByteArray(bufferSize)
        var outputBytes = ByteArrayOutputStream()
        encoder.start()

        // 读取第一次
        var readLen = inputStream.read(buffer)
        // The end of the input goes through the loop once more, as an empty buffer flagged
        // END_OF_STREAM, and the last frames are drained until the encoder gives the flag back.
        var ended = false
        while (!ended) {
            Log.d(TAG, "pcm2Amr encoding readLen=$readLen")
            val inputIndex = encoder.dequeueInputBuffer(-1)
            Log.d(TAG, "pcm2Amr encoding inputIndex=$inputIndex")
            if (inputIndex >= 0) {
                var inputBuffer: ByteBuffer? = null
                inputBuffer = encoder.getInputBuffer(inputIndex)
                inputBuffer?.clear()
                inputBuffer?.put(buffer)
                ended = readLen == -1
                if (ended) {
                    encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    encoder.queueInputBuffer(inputIndex, 0, readLen, 0, 0)
                }
            } else {
                break
            }
            val mediaInfo = MediaCodec.BufferInfo()
            var outputIndex = encoder.dequeueOutputBuffer(mediaInfo, 1000)
            Log.d(TAG, "pcm2Amr encoding outputIndex=$outputIndex")
            // Before the end, a negative index means nothing was ready within 1 ms, so draining
            // stops and the next chunk is read. After the end, negative results are polled again
            // until a buffer arrives whose mediaInfo.flags carry END_OF_STREAM.
            while (outputIndex >= 0 || (ended && mediaInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)) {
                if (outputIndex < 0) {
                    outputIndex = encoder.dequeueOutputBuffer(mediaInfo, 1000)
                    continue
                }
                Log.d(TAG, "pcm2Amr encoding outputIndex=$outputIndex")
                val outputBuffer: ByteBuffer? = encoder.getOutputBuffer(outputIndex)
                // Only the range from offset to offset+size holds encoded data, so position and
                // limit select that window before the copy.
                outputBuffer?.position(mediaInfo.offset)
                outputBuffer?.limit(mediaInfo.offset + mediaInfo.size)
                val chunkAMR = ByteArray(mediaInfo.size)
                outputBuffer?.get(chunkAMR)
                outputBytes.write(chunkAMR)
                encoder.releaseOutputBuffer(outputIndex, false)
                outputIndex = encoder.dequeueOutputBuffer(mediaInfo, 1000)
            }
            // 读取下次的值
            readLen = inputStream.read(buffer)
        }
        encoder.stop()
        encoder.release()

        val result = outputBytes.toByteArray()
        outputBytes.flush()
        outputBytes.close()
        Log.d(TAG, "pcm2Amr finish")
        return result
    }


    companion object {

        val TAG = "AmrEncoder"

    }


}
