/*
 * Streams audio to one shared Azure Speech SDK recognizer in continuous mode and reports each
 * final recognized phrase to a callback as a TranslateResponse. The recognizer, its configs and
 * its audio source are kept in this object's fields. The first translate call that finds inited
 * false builds them and starts recognition. Later calls only feed audio, until stop() closes
 * everything and clears the flag. STREAM audio is pushed as raw PCM into a PushAudioInputStream,
 * either one ByteBuffer per call through write() or a whole InputStream through start(); other
 * data types read from a MicrophoneStream.
 */
package com.draretra.lib.lua.azure.msstt

import android.text.TextUtils
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MSSTTManager {

    /**
     * Holds the microphone source for non-STREAM setups; stop() closes it and sets it to null.
     */
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Any earlier microphone source is closed first, so this object holds at most one, and the
     * instance returned is the one stored in the field.
     */
    private fun createMicrophoneStream(): MicrophoneStream {
        microphoneStream?.let {
            it.close()
            microphoneStream = null
        }
        microphoneStream = MicrophoneStream()
        return microphoneStream!!
    }

    /**
     * The stream the recognizer reads in STREAM mode. Until a STREAM setup has run it is null, and
     * the safe calls in write() and start() then push nothing.
     */
    private var pushAudioInputStream: PushAudioInputStream? = null
    /**
     * Set from the latest STREAM call of the InputStream overload; start() reads it to the end,
     * and stop() closes it.
     */
    private var inputStream: InputStream? = null
    private var audioConfig: AudioConfig? = null
    private var speechConfig: SpeechConfig? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * True once recognition has been started; while it stays true, translate calls skip setup and
     * only feed audio. Only stop() sets it back to false.
     */
    private var inited = false
    private var isContinuous = false
    /**
     * Language of the last setup through the InputStream overload; null means no such setup since
     * the last stop(), which languageChanged counts as a change.
     */
    private var srcLanguage: String? = null
    /**
     * Replaced on every translate call that passes the endpoint check; the recognized handlers
     * read it when an event fires, not when they were registered.
     */
    private var sttCallBack: STTCallBack? = null
    /**
     * Candidate languages for automatic detection, used only when the InputStream overload is
     * given "auto".
     */
    private var languageConfig: AutoDetectSourceLanguageConfig = AutoDetectSourceLanguageConfig.fromLanguages(listOf("zh-CN", "en-US"))

    interface OnTaskCompletedListener<T> {
        fun onCompleted(taskResult: T)
    }

    private var executorService: ExecutorService? = Executors.newCachedThreadPool()

    /**
     * With srcLanguage "en-US": a null or empty language gives false, "en-US" gives false, and
     * "zh-CN" gives true.
     */
    private fun languageChanged(language: String?): Boolean {
        return if (TextUtils.isEmpty(srcLanguage)) {
            true//第一次翻译 直接返回true  不管他有没有指定语言
        } else {
            //每次翻译的时候可能指定的源语言不一样，如果有指定语言，并且指定语言和上次语言不一样，那就切换了语言
            !TextUtils.isEmpty(language) && language != srcLanguage
        }
    }

    /**
     * Only STREAM data is pushed, because other types feed the recognizer from the microphone.
     * Reading moves the buffer's position up to its limit, so the caller's buffer is consumed.
     * Errors are logged, not thrown.
     */
    private fun write(type: DATA_TYPE, data: ByteBuffer) {
        if (type == DATA_TYPE.STREAM) {
            try {
                // Only the bytes between position and limit are audio; a direct buffer has no array.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                pushAudioInputStream?.write(bytes)
            } catch (e: Exception) {
                Logger.e(MicroSoftSttManager.TAG, "write Stream data error: ${e.message}")
            }
        }
    }

    /**
     * Blocks the calling thread until inputStream returns -1. A read or push error ends the loop
     * and is only logged, so any remaining audio is dropped.
     */
    private fun start(type: DATA_TYPE) {
        if (type == DATA_TYPE.STREAM) {//来源为stream 才需要向pushAudioInputStream写数据
            if (null != inputStream) {
                try {
                    val buffer = ByteArray(4096)
                    var bytesRead = 0
                    while (inputStream!!.read(buffer, 0, buffer.size).also { bytesRead = it } != -1) {
                        // A short read of, say, 1000 bytes pushes a 1000-byte copy, so bytes left
                        // in the array from the previous 4096-byte chunk are not sent.
                        if (bytesRead == buffer.size) {
                            pushAudioInputStream?.write(buffer)
                        } else {
                            pushAudioInputStream?.write(buffer.copyOfRange(0, bytesRead))
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(MicroSoftSttManager.TAG, "write Stream data error: ${e.message}")
                }
            }
        }
    }

    /**
     * Audio sources are closed before recognition is stopped, then the recognizer, its config and
     * the microphone. If any step throws, the later steps are skipped and the error is only
     * logged. The language is forgotten, so the next translate sets up anew.
     */
    fun stop() {
        try {
            audioConfig?.close()
            inputStream?.close()
            pushAudioInputStream?.close()
            speechRecognizer?.stopContinuousRecognitionAsync()
            speechRecognizer?.close()
            speechConfig?.close()
            microphoneStream?.close()
            // Only these two fields and the language are cleared; the other closed objects stay
            // referenced until the next setup replaces them.
            microphoneStream = null
            speechRecognizer = null
            srcLanguage = null
            inited = false
        } catch (e: Exception) {
            Logger.e(MicroSoftSttManager.TAG, "stop error: ${e.message}")
        }

    }

    /**
     * Shorthand for automatic language detection with STREAM data.
     */
    @Throws(IOException::class)
    fun translate(inputStream: InputStream, callback: STTCallBack) {
        translate("auto", DATA_TYPE.STREAM, inputStream, callback)
    }

    @Throws(IOException::class)
    fun translate(language: String?, inputStream: InputStream, callback: STTCallBack) {
        translate(language, DATA_TYPE.STREAM, inputStream, callback)
    }

    /**
     * Pushes one buffer per call. Here setup depends only on inited. The language is not stored,
     * and dictation is not enabled.
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun translate(language: String?, type: DATA_TYPE, data: ByteBuffer, callback: STTCallBack) {
        val tResponse = TranslateResponse()
        tResponse.type = TransLuaConst.TRANS_MS_STT
        val azureEndpoint = TranslateControl.obtainAzureEndPoint()
        // The endpoint is fetched on every call. If the token or region is missing, the error goes
        // to this callback and the method returns before any field changes, so the stored callback
        // stays the earlier one.
        if (azureEndpoint == null || TextUtils.isEmpty(azureEndpoint.token) || TextUtils.isEmpty(azureEndpoint.region)) {
            Logger.e(MicroSoftSttManager.TAG, "MSSTTManager init error: azure config is null !!!")
            tResponse.errorMessage = "init azure failed key is null || region is null"
            callback.onComplete(tResponse)
            return
        }
        sttCallBack = callback
        if (!inited) {
            if (type == DATA_TYPE.STREAM) {
                // The format is 16000 samples per second, 16 bits, one channel: 16000 × 2 × 1 =
                // 32000 bytes per second of audio, so a 4096-byte chunk is 128 ms.
                pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000L, 16.toShort(), 1.toShort()))
                audioConfig = AudioConfig.fromStreamInput(pushAudioInputStream)
            } else {
                audioConfig = AudioConfig.fromStreamInput(createMicrophoneStream())
            }
            // Authenticates with the endpoint's authorization token and region, not a subscription
            // key.
            speechConfig = SpeechConfig.fromAuthorizationToken(azureEndpoint.token, azureEndpoint.region)
            // Unlike the InputStream overload, "auto" gets no special handling here and is passed
            // through as a language.
            speechConfig?.setSpeechRecognitionLanguage(language)
            speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)
            // Partial hypotheses are only logged; nothing reaches the callback until a final
            // result.
            speechRecognizer?.recognizing?.addEventListener { o: Any?, speechArgs: SpeechRecognitionEventArgs? ->
                val s = speechArgs?.result?.text
                Logger.d(MicroSoftSttManager.TAG, "Intermediate result received: $s")
            }
            speechRecognizer?.recognized?.addEventListener { o: Any?, speechArgs: SpeechRecognitionEventArgs? ->
                if (speechArgs?.result?.reason == ResultReason.RecognizedSpeech) {
                    val s = speechArgs?.result?.text
                    Logger.d(MicroSoftSttManager.TAG, "Final result received: $s")
                    // The response is captured from the call that did the setup, and each result
                    // overwrites it; the callback is the latest caller's.
                    tResponse.result = s
                    sttCallBack?.onComplete(tResponse)
                } else if (speechArgs?.result?.reason == ResultReason.NoMatch) {
                    Logger.d(MicroSoftSttManager.TAG, "NOMATCH: Speech could not be recognized.")
                }
            }

            speechRecognizer?.canceled?.addEventListener { o, s ->
                Logger.w(MicroSoftSttManager.TAG, "you have canceled recognize by : ${s?.errorCode} -> ${s?.errorDetails}")
            }

            speechRecognizer?.sessionStarted?.addEventListener { o: Any?, speechArgs: SessionEventArgs? -> }
            speechRecognizer?.sessionStopped?.addEventListener { o: Any?, speechArgs: SessionEventArgs? -> }
            // wait until recognition has actually started
            speechRecognizer!!.startContinuousRecognitionAsync().get()
            // Set only after the start has completed; if get() throws, the exception reaches the
            // caller and inited stays false.
            inited = true
        }
        // Runs on every call, including the one that did the setup, so that call's buffer is
        // pushed after recognition has started.
        write(type, data)
    }

    @Throws(IOException::class)
    fun translate(srcLanguage: String?, type: DATA_TYPE, inputStream: InputStream?, callback: STTCallBack) {
        val tResponse = TranslateResponse()
        tResponse.type = TransLuaConst.TRANS_MS_STT
        val azureEndpoint = TranslateControl.obtainAzureEndPoint()
        if (azureEndpoint == null || TextUtils.isEmpty(azureEndpoint.token) || TextUtils.isEmpty(azureEndpoint.region)) {
            Logger.e(MicroSoftSttManager.TAG, "MSSTTManager init error: azure config is null !!!")
            tResponse.errorMessage = "init azure failed key is null || region is null"
            callback.onComplete(tResponse)
            return
        }
        // Results go to the latest caller, and its stream is the one start() reads; it is kept so
        // stop() can close it.
        sttCallBack = callback
        if (type == DATA_TYPE.STREAM) this.inputStream = inputStream
        // Setup needs both conditions. stop() clears the flag and the stored language.
        if (!inited && languageChanged(srcLanguage)) {
            if (type == DATA_TYPE.STREAM) {
                pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000L, 16.toShort(), 1.toShort()))
                audioConfig = AudioConfig.fromStreamInput(pushAudioInputStream)
            } else {
                audioConfig = AudioConfig.fromStreamInput(createMicrophoneStream())
            }
            // Setup runs only while inited is false, so after a setup with "en-US" a call with
            // "zh-CN" keeps using the en-US recognizer until stop().
            this.srcLanguage = srcLanguage
            speechConfig = SpeechConfig.fromAuthorizationToken(azureEndpoint.token, azureEndpoint.region)
            // Only this overload turns on the SDK's dictation mode.
            speechConfig?.enableDictation()
            // "auto" is no language: the recognizer detects one of languageConfig's.
            if (srcLanguage == "auto") {
                speechRecognizer = SpeechRecognizer(speechConfig, languageConfig, audioConfig)
            } else {
                speechConfig?.setSpeechRecognitionLanguage(srcLanguage)
                speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)
            }
            speechRecognizer?.recognizing?.addEventListener { o: Any?, speechArgs: SpeechRecognitionEventArgs? ->
                val s = speechArgs?.result?.text
                Logger.d(MicroSoftSttManager.TAG, "Intermediate result received: $s")
            }
            speechRecognizer?.recognized?.addEventListener { o: Any?, speechArgs: SpeechRecognitionEventArgs? ->
                if (speechArgs?.result?.reason == ResultReason.RecognizedSpeech) {
                    val s = speechArgs?.result?.text
                    Logger.d(MicroSoftSttManager.TAG, "Final result received: $s")
                    // As in the ByteBuffer overload, the captured response is the one from the
                    // setup call and is overwritten by each result.
                    tResponse.result = s
                    sttCallBack?.onComplete(tResponse)
                } else if (speechArgs?.result?.reason == ResultReason.NoMatch) {
                    Logger.d(MicroSoftSttManager.TAG, "NOMATCH: Speech could not be recognized.")
                }
            }
            speechRecognizer?.canceled?.addEventListener { o, s ->
                Logger.w(MicroSoftSttManager.TAG, "you have canceled recognize by : ${s?.errorCode} -> ${s?.errorDetails}")
            }

            speechRecognizer?.sessionStarted?.addEventListener { o: Any?, speechArgs: SessionEventArgs? -> }
            speechRecognizer?.sessionStopped?.addEventListener { o: Any?, speechArgs: SessionEventArgs? -> }
            if (isContinuous) return
            // Not awaited, unlike in the ByteBuffer overload; inited is set as soon as the start
            // has been requested.
            speechRecognizer!!.startContinuousRecognitionAsync()
            inited = true
        }
        // Runs on every call, whether or not setup ran, and blocks until the caller's stream ends;
        // for non-STREAM types it does nothing.
        start(type)
    }
}
