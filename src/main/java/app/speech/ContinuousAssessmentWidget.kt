/*
 * Runs continuous Azure speech recognition with pronunciation assessment, feeding audio from a
 * microphone stream that is also written to a wav file in the cache directory.
 * startContinuousAssessment fetches a token and region, builds and starts the recognizer, and
 * reports through callbacks; each recognized segment adds its text and parsed JSON scores to
 * shared lists and per-key sums. stopContinuousAssessment closes the stream, may wait for a first
 * scored segment, stops the recognizer and returns a map with transcript, duration, status and
 * averaged assessment. The stopped flag is shared by stop, the canceled handler and the start
 * path, so stop does its work once.
 */
package app.speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import android.text.TextUtils

import com.google.gson.GsonBuilder
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig

import recognition.RecognitionCallback

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * silenceTimeoutMs is passed to the service as a string property only when non-null; cacheDir
 * holds both the wav recordings and the SDK log file.
 */
class ContinuousAssessmentWidget(private val language: String, private val silenceTimeoutMs:String?, private val serviceScenario: String, private val cacheDir: File) {

    companion object {
        private const val TAG = "PluginContinuousAssessmentWidget"
        private const val RESULT_SUCCESS = "success"
        /**
         * Upper bound on how long stop blocks waiting for a first scored segment.
         */
        private const val ASSESSMENT_WAIT_TIMEOUT_SECONDS = 8L
        /**
         * Upper bound on waiting for the recognizer's stop future; with the wait above, stop can
         * block the calling thread for about ten seconds.
         */
        private const val STOP_RECOGNITION_TIMEOUT_SECONDS = 2L
        private const val LOG_LIMIT = 1800
        /**
         * Keys summed and averaged across segments; toAssessmentJson copies the same keys plus
         * ErrorType.
         */
        private val ASSESSMENT_SCORE_KEYS = listOf(
            "AccuracyScore",
            "FluencyScore",
            "ProsodyScore",
            "PronScore",
            "CompletenessScore"
        )
    }

    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var audioStream: MicrophoneStream? = null
    private var fileSource: WavFileWriter? = null
    private var audioPath: String? = null
    private var startTimeMs: Long = 0L
    /**
     * Set by stop or by a cancel event; checked after the endpoint lookup so a stop during it
     * prevents opening anything.
     */
    private var stopped = false
    /**
     * Latest partial text, used as the transcript when no segment was finally recognized.
     */
    private var interimTranscript = ""
    private val recognizedTexts = mutableListOf<String>()
    private val segments = mutableListOf<JSONObject>()
    /**
     * Has a single count, so only the first segment with scores releases it; later countDown calls
     * do nothing.
     */
    private val finalResultLatch = CountDownLatch(1)
    /**
     * Sums and counts are updated together, so every key in scoreSums also has a count of at least
     * one.
     */
    private val scoreSums = mutableMapOf<String, Double>()
    private val scoreCounts = mutableMapOf<String, Int>()

    fun startContinuousAssessment(
        onStart: () -> Unit,
        onRecognizing: (String) -> Unit,
        onRecognized: RecognitionCallback,
        onError: (String) -> Unit,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Runs on the main dispatcher; only the endpoint lookup moves to IO, so onSuccess and
        // onFailure are called from main.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Logger.i(TAG, "startContinuousAssessment scenario:" + serviceScenario)
                startTimeMs = System.currentTimeMillis()
                val data = withContext(Dispatchers.IO) { TranslateControl.obtainAzureEndPoint() }
                // A stop during the lookup ends the start: nothing is opened after it.
                if (stopped) {
                    onFailure("startContinuousAssessment stopped")
                    return@launch
                }
                if (data == null || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.region)) {
                    Logger.e(TAG, "startContinuousAssessment error: azure config is null")
                    onFailure("request lua config failure")
                    return@launch
                }
                val config = SpeechConfig.fromAuthorizationToken(
                    data.token, data.region
                )
                config.speechRecognitionLanguage = language
                config.outputFormat = OutputFormat.Detailed
                silenceTimeoutMs?.let{
                    config.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, it)
                }
                // Initial silence allows 30000 ms before speech; a pause of 800 ms ends a segment.
                config.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000")
                config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "800")
                config.setProperty(PropertyId.Speech_LogFilename, File(cacheDir, "ms_speech_log.log").absolutePath)
                speechConfig = config

                // Audio is fed from the microphone stream, which also writes it to the wav file
                audioPath = createAudioFile().absolutePath
                fileSource = WavFileWriter(File(audioPath ?: ""))
                audioStream = MicrophoneStream(fileSource!!)
                audioConfig = AudioConfig.fromStreamInput(audioStream)

                recognizer = SpeechRecognizer(speechConfig, audioConfig)
                // Empty reference text, hundred-mark grading, phoneme granularity and miscue
                // disabled; prosody scoring is added next.
                val pronunciationConfig = PronunciationAssessmentConfig(
                    "",
                    PronunciationAssessmentGradingSystem.HundredMark, PronunciationAssessmentGranularity.Phoneme, false)
                pronunciationConfig.enableProsodyAssessment()
                pronunciationConfig.applyTo(recognizer)
                recognizer?.sessionStarted?.addEventListener { _, e ->
                    Logger.i(TAG, "onSessionStarted")
                    onStart()
                }

                recognizer?.recognizing?.addEventListener { _, e ->
                    e.result?.text?.let {
                        interimTranscript = it
                        onRecognizing(it)
                    }
                }

                // Only RecognizedSpeech results add text and scores; results with any other reason
                // are still forwarded to onRecognized with the reason name and audio path.
                recognizer?.recognized?.addEventListener { _, e ->
                    e.result?.let { result ->
                        Logger.i(TAG, "onRecognized reason:${result.reason.name} textLength:${result.text.length}")

                        if (result.reason == ResultReason.RecognizedSpeech) {
                            if (result.text.isNotBlank()) recognizedTexts += result.text
                            collectAssessment(result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult))
                        }
                        onRecognized.onRecognized(result.reason.name, result.text, audioPath)
                    }
                }

                // A cancel after stop has begun is ignored; otherwise it marks the session
                // stopped, releases everything and reports the reason through onError.
                recognizer?.canceled?.addEventListener { _, e ->
                    Logger.i(TAG, "onCancel reason:" + e.reason.name)
                    if (!stopped) {
                        stopped = true
                        releaseResources()
                        onError("onCancel: ${e.reason.name}")
                    }
                }

                // The start future is not awaited, so onSuccess fires right after the request,
                // before the session-started event calls onStart.
                recognizer?.startContinuousRecognitionAsync()
                onSuccess()
            } catch (e: Exception) {
                Logger.i(TAG, "startContinuousAssessment error:${e.message}")
                onFailure("startContinuousAssessment error:${e.message}")
            }
        }
    }

    /**
     * A repeated call only rebuilds the result from current state. Order matters: the stream is
     * closed, then the scores wait happens, then the recognizer is stopped, so a segment scored
     * during the wait is counted before the payload is built and resources are released.
     */
    fun stopContinuousAssessment(reason: String, deleteFile: Boolean): Map<String, Any?> {
        if (stopped) return buildResult(reason)
        stopped = true
        Logger.i(TAG, "stopContinuousAssessment start reason:$reason")
        closeMicrophoneStream()
        awaitFinalResult()
        try {
            recognizer?.stopContinuousRecognitionAsync()?.get(STOP_RECOGNITION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            Logger.i(TAG, "stopContinuousAssessment azureStopped")
        } catch (e: Exception) {
            Logger.i(TAG, "stopContinuousAssessment async error:${e.message}")
        }
        val payload = buildResult(reason)
        val payloadTranscript = payload["finalTranscript"] as? String ?: ""
        Logger.i(TAG, "stopContinuousAssessment payload transcriptLength:${payloadTranscript.length} assessmentStatus:${payload["assessmentStatus"]} scoreKeys:${averageScores().keys}")
        releaseResources()
        // The file is deleted after the payload is built, so the returned audioPath can name a
        // file that no longer exists.
        if (deleteFile) audioPath?.let { File(it).delete() }
        return payload
    }

    /**
     * Each parsed result is kept in segments even without scores; scores come only from the first
     * NBest entry. Example: AccuracyScore 80 then 90 gives sum 170 and count 2, later averaged to
     * 85. A parse failure is logged and the segment is not kept.
     */
    private fun collectAssessment(rawJson: String?) {
        if (rawJson.isNullOrBlank()) {
            Logger.i(TAG, "collectAssessment rawJson empty")
            return
        }
        try {
            Logger.i(TAG, "collectAssessment rawJson:${truncateJson(rawJson)}")
            val json = JSONObject(rawJson)
            segments += json
            val assessment = json.optJSONArray("NBest")?.optJSONObject(0)
                ?.optJSONObject("PronunciationAssessment")
            if (assessment == null) {
                Logger.i(TAG, "collectAssessment no PronunciationAssessment")
                return
            }

            // Accumulate per-key sums and counts so averages can be computed later
            val currentScores = mutableMapOf<String, Double>()
            ASSESSMENT_SCORE_KEYS.forEach { key ->
                if (assessment.has(key)) {
                    val score = assessment.optDouble(key)
                    scoreSums[key] = (scoreSums[key] ?: 0.0) + score
                    scoreCounts[key] = (scoreCounts[key] ?: 0) + 1
                    currentScores[key] = score
                }
            }
            val wordCount = json.optJSONArray("NBest")
                ?.optJSONObject(0)?.optJSONArray("Words")?.length() ?: 0
            Logger.i(TAG, "collectAssessment scores:$currentScores words:$wordCount")
            // Releases a waiting stop only once at least one score key was found in this segment.
            if (currentScores.isNotEmpty()) finalResultLatch.countDown()
        } catch (e: Exception) {
            Logger.i(TAG, "collectAssessment parse error:${e.message} raw:${truncateJson(rawJson)}")
        }
    }

    private fun buildResult(reason: String): Map<String, Any?> {
        // Duration is 0 when start never recorded a time.
        val durationMs = if (startTimeMs > 0L) System.currentTimeMillis() - startTimeMs else 0L
        // Final texts are joined with spaces, e.g. "hello" and "world" give "hello world"; if none
        // exist the trimmed interim text is used.
        val transcript = recognizedTexts
            .joinToString(" ")
            .trim()
            .ifEmpty { interimTranscript.trim() }
        return mapOf(
            "finalTranscript" to transcript,
            "audioPath" to audioPath,
            "durationMs" to durationMs,
            "assessmentStatus" to getAssessmentStatus(),
            "assessment" to buildAssessment(),
            "reason" to reason
        )
    }

    /**
     * References are cleared even when close throws, so releaseResources does not stop or close
     * this stream again.
     */
    private fun closeMicrophoneStream() {
        try {
            audioStream?.close()
        } catch (e: Exception) {
            Logger.i(TAG, "closeMicrophoneStreamForEof error:${e.message}")
        } finally {
            audioStream = null
            fileSource = null
        }
    }

    /**
     * Closes config, audio config and recognizer, then any stream still held; the finally block
     * clears every reference whether or not a close threw.
     */
    private fun releaseResources() {
        try {
            speechConfig?.close()
            audioConfig?.close()
            recognizer?.close()
            audioStream?.stopRecording()
            audioStream?.close()
        } catch (e: Exception) {
            Logger.i(TAG, "closeResources error:${e.message}")
        } finally {
            recognizer = null
            speechConfig = null
            audioConfig = null
            audioStream = null
            fileSource = null
        }
    }

    // Waits for the last recognized segment's scores when speech was heard but nothing was scored yet
    private fun awaitFinalResult() {
        // No wait when scores already exist or nothing was heard, so a silent session stops at
        // once.
        if (scoreCounts.isNotEmpty() || interimTranscript.isBlank()) return
        try {
            // Returns false after the timeout; an interrupt ends the wait early and the interrupt
            // flag is restored.
            val completed = finalResultLatch.await(ASSESSMENT_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            Logger.i(
                TAG,
                "stopContinuousAssessment finalAssessmentWait completed:$completed recognized:${recognizedTexts.size} interimLength:${interimTranscript.length} scoreKeys:${scoreCounts.keys}"
            )
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * "empty" when no segment parsed, "no_scores" when segments parsed without any score key,
     * otherwise success.
     */
    private fun getAssessmentStatus(): String {
        return when {
            segments.isEmpty() -> "empty"
            scoreCounts.isEmpty() -> "no_scores"
            else -> RESULT_SUCCESS
        }
    }

    /**
     * The count is always positive for keys present in the sums, so each value is the mean;
     * example: sums 170 over 2 segments give 85.0.
     */
    private fun averageScores(): Map<String, Double> = scoreSums.mapValues { (key, total) ->
        val count = scoreCounts[key] ?: 0
        if (count > 0) total / count else total
    }

    /**
     * Returns null when no segment was parsed. Words and phonemes from all segments are flattened
     * in arrival order, and the averaged scores appear three times: as top-level keys, under
     * NBest[0].PronunciationAssessment and under PronunciationAssessment.
     */
    private fun buildAssessment(): Map<String, Any?>? {
        if (segments.isEmpty()) return null
        val words = JSONArray()
        val phonemes = JSONArray()

        segments.forEach { segment ->
            val nBest = segment.optJSONArray("NBest")?.optJSONObject(0)
            nBest?.optJSONArray("Words")?.let { wordsJson ->
                for (i in 0 until wordsJson.length()) {
                val wordJson = wordsJson.optJSONObject(i) ?: continue
                words.put(toWordJson(wordJson))
                wordJson.optJSONArray("Phonemes")?.let { phonemesJson ->
                    for (j in 0 until phonemesJson.length()) {
                        phonemesJson.optJSONObject(j)?.let { phonemes.put(toPhonemeJson(it)) }
                    }
                }
            }
            }
        }

        return mutableMapOf<String, Any?>().apply {
            putAll(averageScores())
            put("NBest", listOf(mapOf(
                "PronunciationAssessment" to averageScores(),
                "Words" to GsonBuilder().create().fromJson(words.toString(), List::class.java)
            )))
            put("PronunciationAssessment", averageScores())
            put("Words", GsonBuilder().create().fromJson(words.toString(), List::class.java))
            put("Phonemes", GsonBuilder().create().fromJson(phonemes.toString(), List::class.java))
            // Counts every parsed segment, including those without scores.
            put("segmentCount", segments.size)
        }
    }

    /**
     * Word is copied as an empty string when missing; Offset and Duration only when present; the
     * nested assessment keeps only the keys toAssessmentJson lists.
     */
    private fun toWordJson(wordJson: JSONObject): JSONObject = JSONObject().apply {
        put("Word", wordJson.optString("Word"))
        if (wordJson.has("Offset")) put("Offset", wordJson.opt("Offset"))
        if (wordJson.has("Duration")) put("Duration", wordJson.opt("Duration"))
        wordJson.optJSONObject("PronunciationAssessment")?.let { put("PronunciationAssessment", toAssessmentJson(it)) }
    }

    /**
     * Same copying rules as toWordJson, applied to one phoneme.
     */
    private fun toPhonemeJson(phonemeJson: JSONObject): JSONObject = JSONObject().apply {
        put("Phoneme", phonemeJson.optString("Phoneme"))
        if (phonemeJson.has("Offset")) put("Offset", phonemeJson.opt("Offset"))
        if (phonemeJson.has("Duration")) put("Duration", phonemeJson.opt("Duration"))
        phonemeJson.optJSONObject("PronunciationAssessment")?.let { put("PronunciationAssessment", toAssessmentJson(it)) }
    }

    /**
     * Keys outside this list are dropped; missing keys are left out rather than set to defaults.
     */
    private fun toAssessmentJson(assessmentJson: JSONObject): JSONObject = JSONObject().apply {
        listOf("AccuracyScore", "FluencyScore", "ProsodyScore", "PronScore", "CompletenessScore", "ErrorType")
            .forEach { key -> if (assessmentJson.has(key)) put(key, assessmentJson.opt(key)) }
    }

    /**
     * Creates the directory if needed but not the file; the name carries the current time in
     * milliseconds.
     */
    private fun createAudioFile(): File {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        return File(cacheDir, "continuous_assessment_${System.currentTimeMillis()}.wav")
    }

    /**
     * Whitespace runs collapse to single spaces before the length check; e.g. a 2500-character
     * result logs its first 1800 characters followed by "...(truncated 2500)".
     */
    private fun truncateJson(raw: String): String {
        val normalized = raw.replace(Regex("\\s+"), " ")
        return if (normalized.length <= LOG_LIMIT) normalized else normalized.substring(0, LOG_LIMIT) + "...(truncated ${normalized.length})"
    }
}
