/*
 * Runs one Azure speech recognition over live microphone audio and can also append the raw audio
 * to a file. request() gets an authorization token and region, then builds the speech config, a
 * MicrophoneStream-backed audio input and a recognizer. It ties the recognizer's events to the
 * caller's callbacks and starts a single recognition. stop() is meant to follow request(): it
 * closes the microphone stream and passes the final text to its callback, either at once or when
 * the result arrives. NoMatch, other result reasons and any cancellation except EndOfStream call
 * release() and report through onError; a stopped session also calls release().
 */
package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.io.FileOutputStream
import java.util.UUID

class MicroSoftSpeechWithMicPhoneTask(private val language: String) {
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var audioInput: AudioConfig? = null
    private var onResult: ((String, String?) -> Unit)? = null
    // The final text, kept for stop() when it comes before stop() was called.
    private var finalText: String? = null

    private var pushStream: MicrophoneStream? = null
    private var voicePath: String? = null

    /**
     * A random id made per task; it only appears in the final-result log line.
     */
    private val uuid = UUID.randomUUID().toString()

    /**
     * 释放所有资源
     */
    private fun release() {
        // Stops and closes the recognizer, config and audio input, then sets them to null. A
        // second call therefore does nothing. The microphone stream is not closed here; only
        // stop() closes it.
        recognizer?.stopContinuousRecognitionAsync()
        recognizer?.close()
        speechConfig?.close()
        audioInput?.close()
        recognizer = null
        speechConfig = null
        audioInput = null
    }

    /**
     * 请求
     * @param voicePath 语音保存路径 可空则不保存
     */
    fun request(
        voicePath: String?,
        onStart: () -> Unit,
        onRecognizing: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        Logger.i(TAG, "request")
        // Without an endpoint config the method returns before any field is set, so no callback
        // fires and a later stop() has nothing to close and no text to pass on.
        val config = TranslateControl.obtainAzureEndPoint()
        if (config == null) {
            Logger.w(TAG, "request obtain config failure")
            return
        }
        this.voicePath = voicePath
        speechConfig =
            SpeechConfig.fromAuthorizationToken(config.token, config.region)

        speechConfig?.setSpeechRecognitionLanguage(language)

        // A null or empty path records nothing. Any other path is opened in append mode, so two
        // requests with the same path add to one file.
        val stream = if (voicePath.isNullOrEmpty().not()) {
            FileOutputStream(voicePath!!, true)
        } else {
            null
        }
        // stop() closes the microphone, which ends the audio and so the recognition.
        pushStream = MicrophoneStream(stream)
        audioInput = AudioConfig.fromStreamInput(pushStream)

        recognizer = SpeechRecognizer(speechConfig, audioInput)

        recognizer?.recognizing?.addEventListener { _, e ->
            Logger.i(TAG, "onRecognizing text:${e.result?.text}")
            e.result?.text?.let { text ->
                onRecognizing(text)
            }
        }

        recognizer?.recognized?.addEventListener { _, e ->
            Logger.i(TAG, "onRecognized reason:${e.result.reason.name}")
            when (e.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    val text = e.result.text
                    Logger.d(
                        TAG,
                        "recognized Final result received: text = " + text + "  resultId = " + uuid
                    )
                    // onResult is set only by stop(), so a final result arriving before stop() is
                    // kept for it.
                    finalText = text
                    onResult?.invoke(text, this.voicePath)
                }
                ResultReason.NoMatch -> {
                    release()
                    // release() runs before onError, so the recognizer is already closed when the
                    // caller hears of the failure.
                    onError("Speech could not be recognized. no match ")
                }
                else -> {

                    release()
                    onError("error:${e.result.reason.name}")
                }
            }
        }

        recognizer?.canceled?.addEventListener { _, e ->
            Logger.i(TAG, "onCancel reason:${e.reason.name}")
            when (e.reason) {
                // A normal end of input is left for sessionStopped to release; any other
                // cancellation releases at once and is an error.
                CancellationReason.EndOfStream -> {
                    //正常结束
                }
                else -> {
                    release()
                    onError("cancel:${e.errorDetails}")
                }
            }
        }

        recognizer?.sessionStarted?.addEventListener { _, _ ->
            onStart()
        }
        recognizer?.sessionStopped?.addEventListener { _, _ ->
            release()
        }
        // Recognizes one utterance and does not wait on the returned future, so request() returns
        // before any event fires.
        recognizer?.recognizeOnceAsync()
    }

    fun stop(onResult: (String, String?) -> Unit) {
        this.onResult = onResult
        pushStream?.close()
        // With the field set to null, a second stop() skips the close, but it still replaces
        // onResult and passes on any stored finalText again.
        pushStream = null
        finalText?.let { onResult(it, voicePath) }
    }

    companion object {
        private const val TAG = "MicroSoftSpeechTask"
    }
}
