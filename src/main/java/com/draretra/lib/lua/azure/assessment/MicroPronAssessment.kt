/*
 * Runs one pronunciation assessment of microphone speech against the Azure Speech service and
 * reports the outcome, with the captured audio, through an OnAssessmentCallback. startRecognizer
 * either hands empty content to SpontaneousSpeechAssessment or builds a SpeechConfig, a
 * SpeechRecognizer fed by a MicrophoneStream, and a JSON speech.context that requests scoring,
 * then starts a single recognition. Recognizer events go to handleRecognizedSpeech, handleNoMatch
 * or doErrorAction, which save the recorded PCM as a WAV in the engine cache before calling back.
 * stopRecognizer tears everything down and runs both when callers invoke it and when the service
 * session stops. Two atomic flags keep a second start from overlapping a running session and a
 * second cleanup from overlapping the first.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.Connection
import com.microsoft.cognitiveservices.speech.NoMatchDetails
import com.microsoft.cognitiveservices.speech.NoMatchReason
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import files.ByteFileWriter
import numbers.TicksConverter
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one live session at a time. token and region are passed unchanged to
 * SpeechConfig.fromAuthorizationToken, and language sets the recognition locale, "en-US" when not
 * given.
 */
class MicroPronAssessment(
    val token: String,
    val region: String,
    val language: String = "en-US"
) {
    companion object {
        private const val TAG = "MicroPronAssessment"
    }

    /**
     * The config, recognizer and stream are created in startRecognizer and set back to null by
     * stopRecognizer, so outside a session they are null and every use goes through safe calls.
     */
    private var speechConfig: SpeechConfig? = null

    private var recognizer: SpeechRecognizer? = null

    private var microphoneStream: MicrophoneStream? = null

    // Track whether resources are being released to prevent concurrent access
    private val isStopping = AtomicBoolean(false)

    /**
     * Set true by startRecognizer and cleared only in the finally block of stopRecognizer, so a
     * second start returns early until cleanup has run.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * Non-null only while an empty-content session is delegated; stopRecognizer stops it and
     * clears it.
     */
    private var spontaneousAssessment: SpontaneousSpeechAssessment? = null

    /**
     * The handlers are kept in fields because removeEventListener needs the same instance that was
     * added; stopRecognizer removes all four and then clears them.
     */
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null

    private var sessionStartedHandler: EventHandler<SessionEventArgs>? = null

    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null

    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null


    // Handle error action
    private fun doErrorAction(errorCode: Int, msg: String, cb: OnAssessmentCallback) {
        // Unlike doSuccessAction, this leaves the stream open; stopRecognizer closes it later.
        // When no stream exists, the audio and path are null and the record time falls back to 0.
        val audioData = microphoneStream?.toAudioData()
        val filePath = audioData?.let { saveAudio(it) }
        cb.onError(
            errorCode,
            msg,
            audioData,
            filePath,
            microphoneStream?.obtainRecordTime() ?: 0
        )
    }

    // Handle success action
    private fun doSuccessAction(resultJson: String, duration: Int, cb: OnAssessmentCallback) {
        // If the stream is already gone, no success callback is made at all, but the stream
        // cleanup below still runs.
        val audioData = microphoneStream?.toAudioData()
        if (audioData != null) {
            // The saved file is a WAV, while the callback still receives the unwrapped bytes.
            val filePath = saveAudio(audioData)
            val obj = JSONObject(resultJson)
            cb.onSuccess(
                audioData,
                filePath,
                microphoneStream?.obtainRecordTime() ?: 0,
                obj,
                duration
            )
        }
        // Once cleared, later error callbacks in this session report null audio and a record time
        // of 0, and stopRecognizer finds no stream to close: so the microphone is released here.
        microphoneStream?.close()
        microphoneStream = null
    }

    // Handle no match result
    private fun handleNoMatch(
        event: SpeechRecognitionEventArgs,
        cb: OnAssessmentCallback
    ) {
        val noMatch = NoMatchDetails.fromResult(event.result)
        LogUtils.i(TAG, "assess: $noMatch")

        // Determine error code and message based on no match reason
        var errorCode = AssessmentErrorCode.NO_MATCH.code
        var toastMessage = "noMatch"

        // Only the four listed reasons keep NO_MATCH with a reason-specific message; any other
        // reason switches the code to NO_VOICE while the message stays "noMatch". For example,
        // InitialSilenceTimeout gives NO_MATCH with "noMatch - InitialSilenceTimeout".
        when (noMatch.reason) {
            NoMatchReason.NotRecognized -> toastMessage = "noMatch - NotRecognized"
            NoMatchReason.InitialSilenceTimeout -> toastMessage = "noMatch - InitialSilenceTimeout"
            NoMatchReason.InitialBabbleTimeout -> toastMessage = "noMatch - InitialBabbleTimeout"
            NoMatchReason.KeywordNotRecognized -> toastMessage = "noMatch - KeywordNotRecognized"
            else -> {
                errorCode = AssessmentErrorCode.NO_VOICE.code
            }
        }

        // Get audio data and save file
        val audioData = microphoneStream?.toAudioData()
        val filePath = audioData?.let { saveAudio(it) }

        // Call back to error handling
        cb.onError(
            errorCode,
            toastMessage,
            audioData,
            filePath,
            microphoneStream?.obtainRecordTime() ?: 0
        )
    }

    // Handle recognized speech result
    private fun handleRecognizedSpeech(
        event: SpeechRecognitionEventArgs,
        cb: OnAssessmentCallback
    ) {
        // The raw service JSON carries the scores requested through speech.context; it is parsed
        // into a JSONObject only in doSuccessAction.
        val resultJson = event.result
            .properties
            .getProperty(PropertyId.SpeechServiceResponse_JsonResult)
        LogUtils.i(TAG, "resultJson: $resultJson")

        if (resultJson != null) {
            // The result duration is in 100-nanosecond ticks, so dividing by 10,000,000 gives
            // seconds: 25,000,000 ticks become 2.5 before TicksConverter.convert turns them into
            // the Int passed on.
            val duration = TicksConverter.convert(event.result.duration.toDouble() / 10000000)
            doSuccessAction(resultJson, duration, cb)
        } else {
            // Result is empty here - treat as failure callback
            val audioData = microphoneStream?.toAudioData()
            val filePath = audioData?.let { saveAudio(it) }
            cb.onError(
                AssessmentErrorCode.FAILED.code,
                "noData",
                audioData,
                filePath,
                microphoneStream?.obtainRecordTime() ?: 0
            )
        }
    }

    // Helper method: Save the captured PCM as a WAV file, mono (1 channel) at 16000 Hz
    private fun saveAudio(audioData: ByteArray): String? {
        // When the engine has no cache directory, nothing is written and callers receive a null
        // path. The file name carries the current time in milliseconds.
        val cacheDir = EngineSDK.obtainCacheDir()
        if (cacheDir != null) {
            val file = File(cacheDir, "audio_assessment_${System.currentTimeMillis()}.wav")
            // The WAV header uses the same sample-rate constant as the capture stream, so the
            // saved file plays at the recorded speed.
            ByteFileWriter.write(file, WavMergeUtil.pcmToWav(audioData, 1, MicrophoneStream.SAMPLE_RATE)!!)
            return file.absolutePath
        }
        return null
    }

    /*
    * Start evaluation
    * */
    fun startRecognizer(content:String?=null,needContentAssessment:Boolean=true, callback: OnAssessmentCallback) {
        // Check if already running
        if (isRunning.getAndSet(true)) {
            // getAndSet checks and claims the flag in one atomic step, so of two simultaneous
            // calls only one gets past; the other lands here and changes nothing.
            LogUtils.w(TAG, "startRecognizer: recognizer is already running")
            return
        }

        // Releases resources left over from an earlier session before new ones are created. That
        // cleanup clears isRunning in its finally block, so it is set again for this session.
        stopRecognizer()
        isRunning.set(true)
        // With null or empty content, the whole session is delegated and the rest of this method
        // is skipped. Here no sessionStopped handler is registered, so isRunning stays true until
        // stopRecognizer is called.
        if(content.isNullOrEmpty()){
            LogUtils.i(TAG,"Content is empty, starting Spontaneous Speech Assessment.")
            spontaneousAssessment=SpontaneousSpeechAssessment(token,region,language)
            spontaneousAssessment?.startRecognizer(callback)
            return
        }

        LogUtils.i(TAG, "startRecognizer content:$content needContentAssessment:$needContentAssessment")
        //assessment configuration
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region)
        speechConfig?.setSpeechRecognitionLanguage(language)
        speechConfig?.setOutputFormat(OutputFormat.Detailed)
        // Both silence timeouts are 30000 ms, so the service waits up to 30 seconds for speech to
        // begin and for trailing silence. The 5000 ms segmentation timeout ends a phrase after a
        // 5-second pause, which closes the single utterance that recognizeOnceAsync waits for.
        speechConfig?.setProperty(
            PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs,
            "30000"
        )
        speechConfig?.setProperty(
            PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs,
            "30000"
        )
        speechConfig?.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "5000")
        // Set up log path
        val logPath = EngineSDK.obtainMsSpeechLogPath()
        if (logPath != null && logPath.isNotEmpty()) {
            speechConfig?.setProperty(PropertyId.Speech_LogFilename, logPath)
        }

        // The stream is created before the recognizer because AudioConfig reads from it; the
        // recognizer pulls audio from it once recognition starts.
        microphoneStream = MicrophoneStream()
        //micro stream
        val audioConfig = AudioConfig.fromStreamInput(microphoneStream)
        recognizer = SpeechRecognizer(speechConfig, audioConfig)

        // Set callback for when first frame is received (recording started)
        microphoneStream?.firstFrameCallback = {
            callback.onAssessmentReady()
        }


        // content is the reference text. Scores use a 0–100 scale down to phoneme level, and the
        // final true turns on miscue detection, so omitted or inserted words are reported.
        val config = PronunciationAssessmentConfig(
            content,
            PronunciationAssessmentGradingSystem.HundredMark,
            PronunciationAssessmentGranularity.Phoneme,
            true
        )

        config.setPhonemeAlphabet("IPA")

        // Enable prosody assessment (intonation and rhythm/phrasing)
        config.enableProsodyAssessment()

        // Generate base JSON from PronunciationAssessmentConfig (after enabling prosody)
        val pronunciationConfigWrapper = JSONObject(config.toJson())
        // The phraseDetection value sent below reads
        // {"enrichment":{"pronunciationAssessment":{...,"dimension":"Comprehensive"},"contentAssessment":{"topic":"the
        // season"}}}, with the last key present only when needContentAssessment is true.
        pronunciationConfigWrapper.put("dimension", "Comprehensive")

        // Build enrichment configuration
        val enrichment = JSONObject()
        enrichment.put("pronunciationAssessment", pronunciationConfigWrapper)

        if (needContentAssessment) {
            // Add content assessment
            val contentAssessment = JSONObject()
            contentAssessment.put("topic", "the season")
            enrichment.put("contentAssessment", contentAssessment)
        }

        // Wrap enrichment
        val enrichmentWrapper = JSONObject()
        enrichmentWrapper.put("enrichment", enrichment)
        val phraseDetection = enrichmentWrapper.toString()

        // Build phraseOutput configuration
        val phraseOutput = JSONObject()
        // With content assessment on, phraseOutput becomes
        // {"format":"Detailed","detailed":{"options":["WordTimings","PronunciationAssessment","ContentAssessment","SNR"]}};
        // without it, the ContentAssessment entry is left out.
        phraseOutput.put("format", "Detailed")

        val detailedOutput = JSONObject()
        val detailedOptions = JSONArray()

        detailedOptions.put("WordTimings")
        detailedOptions.put("PronunciationAssessment")


        if (needContentAssessment) {
            detailedOptions.put("ContentAssessment")
        }

        detailedOptions.put("SNR")
        detailedOutput.put("options", detailedOptions)
        phraseOutput.put("detailed", detailedOutput)

        // Set properties via Connection
        val connection = Connection.fromRecognizer(recognizer)
        connection.setMessageProperty(
            "speech.context",
            "phraseDetection",
            phraseDetection
        )
        connection.setMessageProperty(
            "speech.context",
            "phraseOutput",
            phraseOutput.toString()
        )


        // Routes each final result by reason. Reasons other than RecognizedSpeech and NoMatch
        // still report NO_MATCH with the saved audio.
        recognizedHandler = EventHandler { _, event ->
            LogUtils.i(TAG, "startRecognizer in recognized event:${event.result.getReason()}")

            when (event.result.getReason()) {
                ResultReason.RecognizedSpeech -> {
                    LogUtils.i(TAG, "RECOGNIZED: Text=${event.result.text}")
                    handleRecognizedSpeech(event, callback)
                }
                ResultReason.NoMatch -> {
                    handleNoMatch(event, callback)
                }
                else -> {
                    val audioData = microphoneStream?.toAudioData()
                    val filePath = audioData?.let { saveAudio(it) }
                    val errorCode = AssessmentErrorCode.NO_MATCH.code
                    callback.onError(
                        errorCode,
                        "noMatch",
                        audioData,
                        filePath,
                        microphoneStream?.obtainRecordTime() ?: 0
                    )
                }
            }
        }
        recognizer?.recognized?.addEventListener(recognizedHandler)

        sessionStartedHandler = EventHandler { _, event ->
            LogUtils.i(TAG, "startRecognizer in start event:${event.sessionId}")
        }
        recognizer?.sessionStarted?.addEventListener(sessionStartedHandler)

        // When the service session ends, full cleanup runs from the event thread and clears
        // isRunning, so the instance can be started again.
        sessionStoppedHandler = EventHandler { _, event ->
            LogUtils.i(TAG, "startRecognizer in stop event:${event.sessionId}")
            stopRecognizer()
        }
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)


        // Cancellation reports CANCEL with the reason name, such as "Error" or "EndOfStream", as
        // the message; errorDetails reaches only the log.
        canceledHandler = EventHandler { _, event ->
            LogUtils.i(
                TAG,
                "startRecognizer in cancel event:${event.errorCode} errorDetails:${event.errorDetails} reason:${event.reason}"
            )
            // Handle error callback
            val errorCode = AssessmentErrorCode.CANCEL.code
            doErrorAction(errorCode, event.reason.toString(), callback)
        }
        recognizer?.canceled?.addEventListener(canceledHandler)
        LogUtils.i(TAG, "startRecognizer start")
        //start assessment
        recognizer?.recognizeOnceAsync()
    }

    fun stopRecognizer() {
        // Use atomic flag to prevent concurrent execution
        if (!isStopping.compareAndSet(false, true)) {
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }

        try {
            LogUtils.i(TAG, "stopRecognizer: starting cleanup")

            // Each step has its own try, so a failure is logged and later steps still release
            // their resources.
            try {
                spontaneousAssessment?.let {
                    LogUtils.i(TAG, "stopRecognizer: stopping spontaneous assessment")
                    it.stopRecognizer()
                    spontaneousAssessment = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error stopping spontaneous assessment", e)
            }

            try {
                recognizer?.let {
                    LogUtils.i(TAG, "stopRecognizer: stopping recognizer")
                    // The wait is capped at 3 seconds; on a timeout or any other failure, the
                    // error is logged and cleanup continues with listener removal.
                    val future = it.stopContinuousRecognitionAsync()
                    if (future != null) {
                        // Wait with timeout
                        future.get(3, TimeUnit.SECONDS)
                        LogUtils.i(TAG, "stopRecognizer: recognizer stopped successfully")
                    }
                }
            } catch (e: TimeoutException) {
                LogUtils.e(TAG, "stopRecognizer: stop recognizer timeout", e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error stopping recognizer", e)
            }

            try {
                LogUtils.i(TAG, "stopRecognizer: removing event listeners")

                // Listeners are detached while the recognizer is still open. Copying each field to
                // a local lets the null check and the removal use the same value.
                val handler = recognizedHandler
                if (handler != null) {
                    recognizer?.recognized?.removeEventListener(handler)
                }
                val sessionStartHandler1 = sessionStartedHandler
                if (sessionStartHandler1 != null) {
                    recognizer?.sessionStarted?.removeEventListener(sessionStartHandler1)
                }
                val sessionStopHandler1 = sessionStoppedHandler
                if (sessionStopHandler1 != null) {
                    recognizer?.sessionStopped?.removeEventListener(sessionStopHandler1)
                }
                val canceledHandler1 = canceledHandler
                if (canceledHandler1 != null) {
                    recognizer?.canceled?.removeEventListener(canceledHandler1)
                }
                // Null out the references
                recognizedHandler = null
                sessionStartedHandler = null
                sessionStoppedHandler = null
                canceledHandler = null
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
            }

            try {
                // The stream is closed before the recognizer that reads from it, and speechConfig
                // is closed last, after the recognizer built from it.
                if (microphoneStream != null) {
                    LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                    microphoneStream?.close()
                    microphoneStream = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
            }

            try {
                if (recognizer != null) {
                    LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                    recognizer?.close()

                    recognizer = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
            }

            try {
                if (speechConfig != null) {
                    LogUtils.i(TAG, "stopRecognizer: closing speech config")
                    speechConfig?.close()
                    speechConfig = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing speech config", e)
            }

            LogUtils.i(TAG, "stopRecognizer: cleanup completed successfully")

        } finally {
            // Both flags are cleared in finally, even if a step threw outside its own try, so a
            // new session can start after any cleanup.
            isStopping.set(false)
            isRunning.set(false)
        }
    }
}
