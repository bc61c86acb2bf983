/*
 * Runs continuous speech recognition with the Azure Speech SDK on audio pulled from a
 * MicrophoneStream. startContinuousRecognition fetches a token and region on the IO dispatcher,
 * then builds the config, stream input and recognizer, wires each SDK event to a caller callback
 * and starts recognition. The session id from sessionStarted is kept and passed along with every
 * final result. Pausing stops only the microphone, resuming restarts both microphone and
 * recognizer, and release closes everything and nulls the fields so the next start builds fresh
 * objects.
 */
package app.speech

import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.RecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import recognition.RecognitionCallback

/**
 * A non-null endSilenceTimeoutMs is passed unchanged as an SDK property string; null keeps the SDK
 * default.
 */
class PluginSttWidget(private val language: String, private var endSilenceTimeoutMs: String?) {
    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var speechRecognizer: SpeechRecognizer? = null
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Set by onSessionStarted and read by onRecognized; it stays null until the first session
     * starts.
     */
    private var currentSessionId: String? = null

    // 暂停识别持续录音
    fun pauseContinuousRecognition() {
        Logger.i("PluginSTTWidget", "pauseContinuousRecognition")
        try {
            // Only audio capture stops here; the recognizer is left running.
            microphoneStream?.stopRecording()
        } catch (e: Exception) {
            Logger.i("PluginSTTWidget", "pauseContinuousRecognition error:" + e.message)
        }
    }

    // 开始识别
    fun resumeContinuousRecognition() {
        Logger.i("PluginSTTWidget", "resumeContinuousRecognition")
        try {
            microphoneStream?.startRecording()
            // With no recognizer yet, or after release, the safe calls make this a no-op apart
            // from the log line.
            speechRecognizer?.startContinuousRecognitionAsync()
        } catch (e: Exception) {
            Logger.i("PluginSTTWidget", "resumeContinuousRecognition error:" + e.message)
        }
    }

    /**
     * @param onStart The callback for session start.
     * @param onRecognizing The callback for partial (recognizing) result.
     * @param onRecognized The callback for finished recognition.
     * @param onError The callback for a canceled recognition.
     * @param onSuccess The callback once recognition has been started.
     * @param onFailure The callback for a failed start.
     */
    fun startContinuousRecognition(
        onStart: () -> Unit,
        onRecognizing: (String) -> Unit,
        onRecognized: RecognitionCallback,
        onError: (String) -> Unit,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Each call launches in a new scope tied to no lifecycle, so this returns at once and
        // every outcome arrives through the callbacks, on background threads.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Logger.i("PluginSTTWidget", "startContinuousRecognition")
                val data = withContext(Dispatchers.IO) {
                    TranslateControl.obtainAzureEndPoint()
                }
                // A missing endpoint, token or region ends the attempt with onFailure before any
                // SDK object is built.
                if (data == null || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.region)) {
                    Logger.e("PluginSTTWidget", "startContinuousRecognition error: azure config is null !!!")
                    onFailure("request lua config failure")
                    return@launch
                }
                speechConfig = SpeechConfig.fromAuthorizationToken(data.token, data.region)
                speechConfig?.setSpeechRecognitionLanguage(language)
                if (endSilenceTimeoutMs != null) {
                    speechConfig?.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, endSilenceTimeoutMs)
                }
                // The microphone is reused across starts and created with autoStart false, so
                // capture begins only when resumeContinuousRecognition calls startRecording.
                if (microphoneStream == null) {
                    microphoneStream = MicrophoneStream(autoStart = false)
                }
                audioConfig = AudioConfig.fromStreamInput(microphoneStream)
                speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)
                // Listeners are registered before recognition starts so the first sessionStarted
                // event is not missed.
                speechRecognizer?.sessionStarted?.addEventListener { sender, args -> onSessionStarted(onStart, sender, args) }
                speechRecognizer?.sessionStopped?.addEventListener { sender, args -> onSessionStopped(sender, args) }
                speechRecognizer?.speechStartDetected?.addEventListener { sender, args -> onSpeechStartDetected(sender, args) }
                speechRecognizer?.speechEndDetected?.addEventListener { sender, args -> onSpeechEndDetected(sender, args) }
                speechRecognizer?.recognizing?.addEventListener { sender, args -> onRecognizing(onRecognizing, sender, args) }
                // The widget itself is passed so the session id is read when each result arrives,
                // not when the listener is registered.
                speechRecognizer?.recognized?.addEventListener { sender, args -> onRecognized(onRecognized, this@PluginSttWidget, sender, args) }
                speechRecognizer?.canceled?.addEventListener { sender, args -> onCanceled(onError, sender, args) }
                //开始迭代监听
                speechRecognizer?.startContinuousRecognitionAsync()
                // This fires once the async start has been issued, not when the session is
                // running; onStart reports the latter.
                onSuccess.invoke()
            } catch (e: Exception) {
                Logger.i("PluginSTTWidget", "request error:" + e.message)
                onFailure.invoke("startContinuousRecognition error:" + e.message)
            }
        }
    }

    fun release() {
        // Recognition is stopped and the recognizer closed before the configs it was built from
        // are closed.
        speechRecognizer?.stopContinuousRecognitionAsync()
        speechRecognizer?.close()
        speechConfig?.close()
        audioConfig?.close()
        speechRecognizer = null
        speechConfig = null
        audioConfig = null
        // The microphone is closed last and set to null, so the next start creates a new
        // MicrophoneStream.
        microphoneStream?.stopRecording()
        microphoneStream?.close()
        microphoneStream = null
    }

    private fun onSessionStarted(function: () -> Unit, sender: Any?, sessionEventArgs: SessionEventArgs) {
        Logger.i("PluginSTTWidget", "onSessionStarted")
        currentSessionId = sessionEventArgs.sessionId
        function.invoke()
    }

    private fun onSessionStopped(sender: Any?, sessionEventArgs: SessionEventArgs) {
        Logger.i("PluginSTTWidget", "onSessionStoped")
    }

    private fun onSpeechStartDetected(sender: Any?, recognitionEventArgs: RecognitionEventArgs) {
        Logger.i("PluginSTTWidget", "onSpeechStartDetected")
    }

    private fun onSpeechEndDetected(sender: Any?, recognitionEventArgs: RecognitionEventArgs) {
        Logger.i("PluginSTTWidget", "onSpeechEndDetected")
    }

    private fun onRecognizing(function: (String) -> Unit, sender: Any?, speechRecognitionEventArgs: SpeechRecognitionEventArgs) {
        Logger.i("PluginSTTWidget", "onRecognizing text:" + speechRecognitionEventArgs.result?.text)
        // A null result or null text is skipped, so the callback only ever receives real partial
        // text.
        speechRecognitionEventArgs.result?.text?.let { function.invoke(it) }
    }

    private fun onRecognized(
        recognitionCallback: RecognitionCallback,
        widget: PluginSttWidget,
        sender: Any?,
        speechRecognitionEventArgs: SpeechRecognitionEventArgs
    ) {
        Logger.i("PluginSTTWidget", "onRecognized:" + speechRecognitionEventArgs.result)
        // Unlike onRecognizing, result is read here without null checks; the reason is passed on
        // as its enum constant name.
        val reason = speechRecognitionEventArgs.result.reason.name
        val result = speechRecognitionEventArgs.result.text
        recognitionCallback.onRecognized(reason, result, widget.currentSessionId)
    }

    private fun onCanceled(
        function: (String) -> Unit,
        sender: Any?,
        speechRecognitionCanceledEventArgs: SpeechRecognitionCanceledEventArgs
    ) {
        Logger.i("PluginSTTWidget", "onCancel reason:" + speechRecognitionCanceledEventArgs.reason.name)
        // The caller receives "onCancel: " followed by the cancellation reason's enum name.
        function.invoke("onCancel: " + speechRecognitionCanceledEventArgs.reason.name)
    }
}
