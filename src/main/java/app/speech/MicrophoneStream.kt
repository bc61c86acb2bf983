/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and serves it to the speech SDK through
 * pull-style reads, optionally copying each chunk into an output stream. The recorder is built in
 * the constructor and starts at once unless autoStart is false, in which case startRecording must
 * be called before reads yield audio. stopRecording pauses capture without releasing anything, so
 * startRecording can resume it.
 */
package app.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.OutputStream

class MicrophoneStream(private val outputStream: OutputStream? = null, private val autoStart: Boolean = true) : PullAudioInputStreamCallback() {
    private var audioRecord: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var audioStreamFormat: AudioStreamFormat = AudioStreamFormat.getWaveFormatPCM(16000, 16.toShort(), 1.toShort())

    init {
        initMic()
    }

    fun startRecording() {
        try {
            audioRecord?.startRecording()
        } catch (e: Exception) {
            Logger.e("MicrophoneStream", "start error: $e")
        }
    }

    fun stopRecording() {
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Logger.e("MicrophoneStream", "stop error: $e")
        }
    }

    /**
     * The echo canceler and the recorder are released before outputStream is flushed and closed;
     * later reads then return 0.
     */
    override fun close() {
        aec?.release()
        aec = null
        audioRecord?.release()
        audioRecord = null
        outputStream?.flush()
        outputStream?.close()
    }

    fun initMic() {
        val format = AudioFormat.Builder()
            .setSampleRate(16000)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        audioRecord = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .build()
        if (AcousticEchoCanceler.isAvailable()) {
            // The canceler is bound to the recorder's audio session id, so it can only be created
            // after the recorder above is built.
            aec = AcousticEchoCanceler.create(audioRecord?.audioSessionId!!)
            aec?.setEnabled(true)
            Logger.i("MicrophoneStream", "录音开启回音消除")
        }
        if (autoStart) {
            audioRecord?.startRecording()
        }
    }

    override fun read(bytes: ByteArray): Int {
        // The count comes straight from AudioRecord.read and may be negative on an error; a
        // released recorder gives 0.
        val r = audioRecord?.read(bytes, 0, bytes.size) ?: return 0
        // Only positive counts are copied, so the output stream receives exactly the bytes handed
        // back to the SDK.
        if (r > 0) outputStream?.write(bytes, 0, r)
        return r
    }
}
