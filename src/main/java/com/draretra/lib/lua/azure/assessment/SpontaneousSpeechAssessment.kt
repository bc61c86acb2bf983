/*
 * Runs one unscripted pronunciation assessment with prosody scoring over live microphone audio
 * using the Azure Speech SDK. The constructor builds the speech config, starts the microphone and
 * creates the recognizer. startRecognizer then applies the assessment config, registers three
 * event handlers and starts a single-shot recognition. Recognized and canceled events go to
 * doSuccessAction or doErrorAction, which take the captured PCM, save it as a WAV file and call
 * the callback. The session-stopped event calls stopRecognizer, which tears down the microphone,
 * the pending recognition, the listeners, the recognizer and the config, in that order, on a
 * background thread.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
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
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Orchestrates the Azure Speech Service pronunciation assessment flow for spontaneous speech.
 * Unlike scripted speech, this mode does not provide a reference text and adds prosodic analysis.
 */
class SpontaneousSpeechAssessment(
    token: String,
    region: String,
    language: String = "en-US"
) {
    /**
     * Closed and set to null by stopRecognizer after the recognizer is closed.
     */
    private var speechConfig: SpeechConfig? = null
    /**
     * Set to null once a success or error path has taken its audio; any later path then sees no
     * stream and reports no audio.
     */
    private var microphoneStream: MicrophoneStream? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set by startRecognizer, cleared by each result path, and awaited with a timeout by
     * stopRecognizer.
     */
    private var recognizeFuture: Future<SpeechRecognitionResult>? = null

    /**
     * The same handler instances are kept so that stopRecognizer can remove exactly these
     * listeners.
     */
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null
    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null
    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null

    /**
     * Blocks overlapping stop runs; it is reset when cleanup finishes, so a later call runs
     * cleanup again on whatever fields are still set.
     */
    private val isStopping = AtomicBoolean(false)
    /**
     * A single thread runs cleanups one after another, off the caller's thread, including calls
     * that come from the session-stopped event handler.
     */
    private val cleanupExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        // Initialize Azure SpeechConfig
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region).apply {
            speechRecognitionLanguage = language
            // Detailed output format
            outputFormat = OutputFormat.Detailed
            // The 30000 ms end and initial silence timeouts match SILENCE_TIMEOUT_MS, from which
            // stopRecognizer's wait limit is derived.
            setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "30000")
            setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000")
            // A 5000 ms pause ends a phrase, and a single-shot recognition returns after its first
            // phrase, so a pause this long ends the assessment.
            setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "5000")
            val speechLogFilePath = EngineSDK.obtainMsSpeechLogPath()
            // If the path is null or empty, the log file property is left unset.
            if (speechLogFilePath != null && speechLogFilePath.isNotEmpty()) {
                setProperty(PropertyId.Speech_LogFilename, speechLogFilePath)
            }
        }

        // Start microphone stream
        microphoneStream = MicrophoneStream()

        // Create Recognizer
        val audioConfig = AudioConfig.fromStreamInput(microphoneStream)
        // The recognizer pulls its audio through MicrophoneStream.read.
        recognizer = SpeechRecognizer(speechConfig, audioConfig)
    }

    private fun doErrorAction(
        errorCode: Int,
        errorMessage: String?,
        callback: OnAssessmentCallback
    ) {
        recognizeFuture = null
        // Read before toAudioData; it is nonzero only if the microphone stream was already closed
        // by stopRecognizer.
        val durationMs = microphoneStream?.obtainRecordTime() ?: 0L
        val audioData = microphoneStream?.toAudioData()
        // Null if no audio exists or there is no cache directory.
        val audioPath = audioData?.let { saveAudio(it) }
        microphoneStream = null
        callback.onError(errorCode, errorMessage, audioData, audioPath, durationMs)
    }

    private fun doSuccessAction(
        json: JSONObject,
        durationMs: Int,
        callback: OnAssessmentCallback
    ) {
        recognizeFuture = null
        // onSuccess fires only while the microphone stream is still held; if an earlier path
        // already cleared it, nothing is reported.
        microphoneStream?.toAudioData()?.let { audioData ->
            val audioPath = saveAudio(audioData)
            callback.onSuccess(
                audioData, audioPath,
                microphoneStream?.obtainRecordTime() ?: 0L,
                json,
                durationMs
            )
        }
        microphoneStream = null
    }

    private fun handleNoMatch(
        event: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        // Reached for recognized events whose reason is not RecognizedSpeech, and for results with
        // an empty NBest list.
        val noMatch = NoMatchDetails.fromResult(event.result)
        LogUtils.i(TAG, "NoMatch reason: ${noMatch.reason}")

        val errorMessage = "noMatch - ${noMatch.reason}"
        // A timeout before any speech, such as 30 s of silence from the start, maps to NO_VOICE;
        // every other reason maps to NO_MATCH.
        val errorCode = if (noMatch.reason == NoMatchReason.InitialSilenceTimeout ||
            noMatch.reason == NoMatchReason.InitialBabbleTimeout
        ) {
            AssessmentErrorCode.NO_VOICE.code
        } else {
            AssessmentErrorCode.NO_MATCH.code
        }
        doErrorAction(errorCode, errorMessage, callback)
    }

    private fun handleRecognizedSpeech(
        event: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        // The Detailed output format set in init is what makes this JSON carry the NBest list.
        val json = event.result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult)
        LogUtils.i(TAG, "Result JSON: $json")
        try {
            val resultJson = JSONObject(json)
            val nBestArray = resultJson.optJSONArray("NBest")
            // A missing or empty NBest list is treated as no match even when the reason was
            // RecognizedSpeech.
            if (nBestArray != null && nBestArray.length() > 0) {
                // Duration is in 100-nanosecond ticks; convert to whole seconds
                val durationInSeconds =
                    (event.result.duration.toDouble() / 10000000).roundToInt()
                doSuccessAction(resultJson, durationInSeconds, callback)
            } else {
                handleNoMatch(event, callback)
            }
        } catch (e: Exception) {
            // Any exception in the try is reported as FAILED, including one thrown while saving
            // audio or inside onSuccess.
            LogUtils.e(TAG, "Error parsing result JSON", e)
            doErrorAction(
                AssessmentErrorCode.FAILED.code,
                "JSON parse error",
                callback
            )
        }
    }

    /** Saves the captured PCM (mono, the microphone's rate) as a WAV file. */
    private fun saveAudio(audioData: ByteArray): String? {
        // With no cache directory, no file is written and the path is null.
        val dir = EngineSDK.obtainCacheDir()
        return dir?.let {
            val file = File(it, "audio_spontaneous_${System.currentTimeMillis()}.wav")
            file.writeBytes(WavMergeUtil.pcmToWav(pcmData = audioData, channels = 1, sampleRate = MicrophoneStream.SAMPLE_RATE)!!)
            file.absolutePath
        }
    }

    /**
     * Start the recognizer and attach event handlers.
     * Spontaneous speech uses an empty reference text to enable unscripted mode.
     */
    fun startRecognizer(callback: OnAssessmentCallback) {
        LogUtils.i(TAG, "startRecognizer for spontaneous speech with unscripted assessment")

        // Create pronunciation assessment configuration with empty reference text (unscripted mode)
        val pronConfig = PronunciationAssessmentConfig(
            "", // Empty string indicates unscripted assessment
            PronunciationAssessmentGradingSystem.HundredMark,
            PronunciationAssessmentGranularity.Phoneme,
            false
        ).apply {
            // Adds prosody scores to the assessment result.
            enableProsodyAssessment()
        }
        // Apply pronunciationAssessment config to recognizer
        pronConfig.applyTo(recognizer)

        // Notify readiness on the first audio frame read
        microphoneStream?.apply {
            // Fires when the SDK first pulls audio, which happens after recognition starts;
            // recording itself began in the constructor.
            firstFrameCallback = {
                callback.onAssessmentReady()
            }
        }

        // Register event handlers
        recognizedHandler = EventHandler { _, evt ->
            LogUtils.i(TAG, "Recognized event: ${evt.result.reason}")
            // Every other reason, such as NoMatch, goes through the no-match path, which derives
            // its code from NoMatchDetails.
            if (evt.result.reason == ResultReason.RecognizedSpeech) {
                handleRecognizedSpeech(evt, callback)
            } else {
                handleNoMatch(evt, callback)
            }
        }
        recognizer?.recognized?.addEventListener(recognizedHandler)


        // The SDK error code is only logged; the callback always gets CANCEL with the error
        // details text.
        canceledHandler = EventHandler { _, evt ->
            LogUtils.e(
                TAG,
                "Canceled event: ${evt.errorCode}, details: ${evt.errorDetails}"
            )
            doErrorAction(
                AssessmentErrorCode.CANCEL.code,
                evt.errorDetails,
                callback
            )
        }
        recognizer?.canceled?.addEventListener(canceledHandler)


        sessionStoppedHandler = EventHandler { _, _ ->
            LogUtils.i(TAG, "Session stopped.")
            // stopRecognizer only queues work on the cleanup thread, so this handler returns at
            // once.
            stopRecognizer()
        }
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)

        // Single-shot: the future completes after the first phrase, a timeout or a cancellation.
        recognizeFuture = recognizer?.recognizeOnceAsync()
    }

    /**
     * Gracefully stop recognizer and release resources.
     */
    fun stopRecognizer() {
        // Concurrent calls return immediately while one cleanup is queued or running.
        if (!isStopping.compareAndSet(false, true)) {
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }
        cleanupExecutor.execute {
            try {
                LogUtils.i(TAG, "stopRecognizer: starting cleanup on background thread")
                try {
                    // Closing the microphone first makes read return 0, which ends the audio
                    // stream so a pending recognition can finish.
                    microphoneStream?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                        it.close()
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
                }
                recognizeFuture?.let { future ->
                    try {
                        if (!future.isDone) {
                            LogUtils.i(
                                TAG,
                                "stopRecognizer: waiting recognizeOnce result (timeout ${RECOGNIZE_STOP_TIMEOUT_MS}ms)"
                            )
                            // Waits at most 35000 ms, which is the 30000 ms silence timeout plus
                            // 5000 ms.
                            future.get(RECOGNIZE_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            LogUtils.i(TAG, "stopRecognizer: recognizeOnce completed")
                        } else {
                            LogUtils.i(TAG, "stopRecognizer: recognizeOnce result already completed")
                        }
                    } catch (e: TimeoutException) {
                        LogUtils.e(TAG, "stopRecognizer: recognizeOnce still running, canceling it", e)
                        // Interrupts the recognition if it is still running after the wait.
                        future.cancel(true)
                    } catch (e: CancellationException) {
                        LogUtils.e(TAG, "stopRecognizer: recognizeOnce canceled", e)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "stopRecognizer: error waiting recognizeOnce result", e)
                    } finally {
                        // Cleared whatever the outcome, so no later code waits on this future
                        // again.
                        recognizeFuture = null
                    }
                }
                try {
                    LogUtils.i(TAG, "stopRecognizer: removing event listeners")
                    // The listeners are removed before the recognizer is closed, so no event
                    // handler runs during or after teardown.
                    recognizedHandler?.let {
                        recognizer?.recognized?.removeEventListener(it)
                    }
                    canceledHandler?.let {
                        recognizer?.canceled?.removeEventListener(it)
                    }
                    sessionStoppedHandler?.let {
                        recognizer?.sessionStopped?.removeEventListener(it)
                    }
                    recognizedHandler = null
                    canceledHandler = null
                    sessionStoppedHandler = null
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
                }
                try {
                    recognizer?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                        // The recognizer is closed before the speech config it was built from.
                        it.close()
                        recognizer = null
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
                }
                try {
                    speechConfig?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing speech config")
                        it.close()
                        speechConfig = null
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing speech config", e)
                }
                LogUtils.i(TAG, "stopRecognizer: cleanup completed successfully")
            } finally {
                // Runs even if cleanup throws, so later stop calls are not blocked forever.
                isStopping.set(false)
            }
        }
    }

    companion object {
        private const val TAG = "SpontaneousSpeechAssessment"
        /**
         * Equals the end and initial silence timeouts set in init.
         */
        private const val SILENCE_TIMEOUT_MS = 30000L
        private const val RECOGNIZE_STOP_TIMEOUT_MS = SILENCE_TIMEOUT_MS + 5000L
    }
}
