/*
 * Feeds live microphone audio to the speech SDK as a pull stream of 16 kHz, 16-bit, mono PCM, and
 * can copy every chunk it reads to an output stream. Recording starts as soon as the object is
 * built. The SDK then pulls audio through read() until close() releases the recorder. close() also
 * flushes and closes the output stream, so the caller should not write to it or close it
 * afterwards.
 */
package com.draretra.lib.lua.azure.msstt

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.IOException
import java.io.OutputStream

internal class MicrophoneStream @JvmOverloads constructor(private val outputStream: OutputStream? = null) :
    PullAudioInputStreamCallback() {
    private var recorder: AudioRecord? = null

    private var format: AudioStreamFormat? = null

    init {
        format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE.toLong(), 16, 1)
        initMic()
    }

    @SuppressLint("NewApi", "MissingPermission")
    private fun initMic() {
        val format: android.media.AudioFormat = android.media.AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(android.media.AudioFormat.CHANNEL_IN_MONO)
            .build()
        // No buffer size is set, so AudioRecord uses its own default. Recording starts here,
        // before the SDK asks for any data.
        recorder =
            AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(format)
                .build()
        recorder!!.startRecording()

    }

    @Throws(IOException::class)
    override fun close() {
        recorder?.release()
        recorder = null
        outputStream?.flush()
        outputStream?.close()
    }

    @Throws(IOException::class)
    override fun read(bytes: ByteArray): Int {

        // After close the recorder is null and 0 is returned, which the SDK reads as end of
        // stream; a failed read returns 0 as well.
        val ret = recorder?.read(bytes, 0, bytes.size) ?: return 0
        // Only the bytes actually read are copied, so the file holds exactly the audio sent to the
        // SDK.
        if (ret > 0) outputStream?.write(bytes, 0, ret)
        return if (ret > 0) ret else 0
    }

    fun ready(): Boolean {
        // Returns false after close(), because the null recorder never equals STATE_INITIALIZED.
        // It also returns false if the recorder failed to initialize.
        return recorder?.state == AudioRecord.STATE_INITIALIZED
    }

    companion object {
        const val SAMPLE_RATE: Int = 16000

    }
}
