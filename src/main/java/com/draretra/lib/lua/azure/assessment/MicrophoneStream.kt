/*
 * Captures 16 kHz mono 16-bit PCM from the device microphone and hands it to the speech SDK
 * through the pull-stream callback, keeping a copy of every byte it delivers. Recording starts as
 * soon as an instance is built. Each read pulls from the recorder into the SDK's buffer and
 * appends the same bytes to an in-memory buffer. close stops and releases the recorder and fixes
 * the elapsed time, and toAudioData then returns the PCM collected so far.
 */
package com.draretra.lib.lua.azure.assessment

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

internal class MicrophoneStream : PullAudioInputStreamCallback() {
    //回调
	var firstFrameCallback: (() -> Unit)? = null

    // 录音对象
	private var recorder: AudioRecord? = null
	/**
	 * Grows with every byte returned to the SDK for the whole recording, so memory use is
	 * proportional to recording length.
	 */
	private var recordOutputStream: ByteArrayOutputStream? = null

    //状态：isClosed、firstFrame
    private val isClosed = AtomicBoolean(false)
	/**
	 * Starts true, and read clears it with getAndSet, so the callback fires once even if reads
	 * race.
	 */
	private var firstFrameState = AtomicBoolean(true)

    //录音时长
	private var recordingTime: Long = 0
	private var startRecordTS: Long = 0

	companion object {
		const val SAMPLE_RATE = 16000
	}

	init {
		// Constructing the stream starts recording immediately; the RECORD_AUDIO permission must
		// already be granted.
		initMic()
	}

	@SuppressLint("MissingPermission")
	private fun initMic() {
		recordOutputStream = ByteArrayOutputStream()
		val audioFormat = AudioFormat.Builder()
			.setSampleRate(SAMPLE_RATE)
			.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
			.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
			.build()

		recorder = AudioRecord.Builder()
			.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
			.setAudioFormat(audioFormat)
			.build()

		recorder?.startRecording()
		startRecordTS = System.currentTimeMillis()
	}

	override fun close() {
        // Only the first call measures the time and releases the recorder, so later calls do
        // nothing.
        if (!isClosed.compareAndSet(false, true)) return
		recordingTime = System.currentTimeMillis() - startRecordTS

		recorder?.apply {
			try {
				// Exceptions from stop are swallowed so that release in finally still runs.
				if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
			} catch (_: Exception) {
			} finally {
				release()
			}
		}
		recorder = null
	}

	fun obtainRecordTime(): Long = recordingTime

	override fun read(bytes: ByteArray): Int {
		// After close the recorder is null, so read returns 0, which the SDK pull stream takes as
		// end of audio.
		val rec = recorder ?: return 0
		if (isClosed.get()) return 0
		if (firstFrameState.getAndSet(false)) firstFrameCallback?.invoke()

		val read = rec.read(bytes, 0, bytes.size)
		if (read > 0) {
			recordOutputStream?.write(bytes, 0, read)
		}
		// AudioRecord reports errors as negative values; these are mapped to 0, which also ends
		// the stream for the SDK.
		return if (read > 0) read else 0
	}

	fun toAudioData(): ByteArray? {
		val stream = recordOutputStream ?: return null
		// Closing a ByteArrayOutputStream has no effect, so repeated calls return all bytes
		// collected so far.
		val data = stream.toByteArray()
		stream.flush()
		stream.close()
		return data
	}
}
