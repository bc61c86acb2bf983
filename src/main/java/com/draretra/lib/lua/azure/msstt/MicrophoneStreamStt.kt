/*
 * Supplies live microphone audio to the speech SDK as a pull stream of 16 kHz, 16-bit, mono PCM,
 * without saving a copy. Construction builds an AudioRecord on the plain MIC source with the
 * minimum buffer size and starts recording at once. The SDK then calls read() for each chunk, and
 * every call logs the recorder state. close() releases the recorder, and after that every read()
 * returns 0, which ends the stream.
 */
package com.draretra.lib.lua.azure.msstt

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

/**
 * <pre>
 * MicrophoneStreamStt
 *
 * describe：stt 专用的microphonestream
 *
 */
@SuppressLint("NewApi", "MissingPermission")
internal class MicrophoneStreamStt : PullAudioInputStreamCallback() {
    private var recorder: AudioRecord? = null

    init {
        val format: android.media.AudioFormat = android.media.AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(android.media.AudioFormat.CHANNEL_IN_MONO)
            .build()
        // The smallest buffer the device allows for this sample rate, channel and encoding; it
        // becomes the recorder's internal buffer size.
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            android.media.AudioFormat.CHANNEL_IN_MONO,
            android.media.AudioFormat.ENCODING_PCM_16BIT
        )
        recorder = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
            .setAudioFormat(format).setBufferSizeInBytes(bufferSize)
            .build()
        recorder!!.startRecording()
        // getState reports whether the recorder was initialized, not whether it is recording, so
        // this only confirms that construction succeeded.
        Logger.i(TAG, "after start state:${recorder!!.state}")
    }

    override fun close() {
        Logger.i(TAG, "close")
        recorder?.release()
        recorder = null
    }

    override fun read(bytes: ByteArray): Int {
        // After close() or a failed read this returns 0, the end of the stream, without touching
        // the released recorder.
        val rec = recorder ?: return 0
        // Runs on every pull, so the log gets one line for each chunk the SDK asks for.
        Logger.i(TAG, "read state:${rec.state}")
        val r = rec.read(bytes, 0, bytes.size)
        return if (r > 0) r else 0
    }

    companion object {
        private const val TAG = "MicrophoneStreamStt"
        /**
         * sample rate
         */
        const val SAMPLE_RATE = 16000

        /**
         * bits per sample
         */
        const val BIT_PER_SAMPLE: Short = 16
    }
}
