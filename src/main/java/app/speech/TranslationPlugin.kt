/*
 * Bridges a Flutter app to a speech and translation engine on Android. Dart calls arrive on the
 * "ht_translation" method channel, and onMethodCall routes each one by name to a handler. Most
 * handlers read the call's arguments, call TranslationApi inside a MainScope coroutine, and reply
 * through the Result, usually after Gson parses the returned JSON string into a map. Streaming
 * output from continuous recognition and continuous assessment goes to the "ht_translation_event"
 * stream while Dart listens, and assessment events are also pushed back as method calls. The
 * fields recognizer, session, sessionId and sequence hold the one live recognition or assessment.
 * The start handlers refuse while one is held, and the stop, cancel, error and detach paths clear
 * them.
 */
package app.speech

import android.app.Application
import android.os.Build
import android.util.Log
import com.google.gson.GsonBuilder
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.core.AppInfoHandler
import com.draretra.lib.lua.core.EngineEnvHandler
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.EngineSDK.Builder
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.log.ILogger
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayInputStream
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * One object serves as plugin, method handler and stream handler, so the channels, the event sink
 * and the session state are plain fields shared by every handler.
 */
class TranslationPlugin : FlutterPlugin, MethodCallHandler, StreamHandler {
    /**
     * Assigned in onAttachedToEngine; touching it before attach throws
     * UninitializedPropertyAccessException, as with every lateinit field here.
     */
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var eventSink: EventSink? = null //用于发送识别结果给Dart层
    private lateinit var application: Application // 确保已保存Application
    /**
     * Non-null while a continuous recognition is running; handleStartContinuousRecognition and
     * handleStartContinuousAssessment both refuse to start while it is set.
     */
    private var recognizer: PluginSttWidget? = null
    /**
     * Non-null while a continuous assessment is live; either start handler refuses while it is
     * set, so recognition and assessment never overlap.
     */
    private var session: ContinuousAssessmentWidget? = null
    /**
     * Stamps every assessment event; emitContinuousEvent drops events while this is null, so
     * clearing it also silences late callbacks from a finished session.
     */
    private var sessionId: String? = null
    /**
     * Per-session event counter, reset to 0 on each assessment start and raised before each emit,
     * so the first event of a session carries 1.
     */
    private var sequence = 0L
    private val tag = "HtTranslationPlugin"
    /**
     * Handle from startMicroAssessment, kept so handleStopRecognize can pass it to
     * stopMicroAssessment; it is cleared once a result has been delivered.
     */
    private var assessment: MicroPronAssessment? = null

    /**
     * The channel names registered here must match the ones the Dart side opens, or calls and
     * events never arrive.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ht_translation")

        channel.setMethodCallHandler(this@TranslationPlugin)

        eventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "ht_translation_event")
        eventChannel.setStreamHandler(this@TranslationPlugin)
        // The cast expects the application context to be an Application; handlers later use it for
        // the cache directory and SDK init.
        application = flutterPluginBinding.applicationContext as Application

        MMKV.initialize(flutterPluginBinding.applicationContext)
    }

    /**
     * Every sender uses eventSink?, so events produced while Dart is not listening are dropped
     * rather than queued.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        Log.i(tag, "监听语音识别$events,$arguments")
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        Log.i(tag, "移除监听语音识别$arguments")
        eventSink = null
    }

    /**
     * Each handler must answer its Result exactly once, as Flutter requires; names not listed get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.i(tag, "onMethodCall method:" + call.method)
        when (call.method) {
            "getPlatformVersion" -> result.success("Android " + Build.VERSION.RELEASE)
            "luaSetup" -> handleLuaSetup(call, result)
            "voiceTestRecognizer" ->handleVoiceTest(call,result)
            "stt" -> handleStt(call, result)
            "startContinuousRecognition" -> handleStartContinuousRecognition(call, result)
            "startContinuousAssessment" -> handleStartContinuousAssessment(call, result)
            "pauseContinuousRecognition" -> handlePauseRecognition(call,result)
            "resumeContinuousRecognition" -> handleResumeRecognition(call,result)
            "stopContinuousRecognition" -> handleStopContinuousRecognition(call,result)
            "stopContinuousAssessment" -> handleStopContinuousAssessment(result)
            "cancelContinuousAssessment" -> handleCancelAssessment(result)
            "tts" -> handleTts(call, result)
            "translate" -> handleTranslate(call, result)
            "transliterate" -> handleTransliterate(call, result)
            "recognizeFromMicroPhone" -> handleRecognizeFromMicrophone(call, result)
            "stopRecognize" -> handleStopRecognize(call,result)
            else -> result.notImplemented()
        }
    }

    /**
     * Both url and pub are required and reply "-1" when absent; the other arguments fall back to
     * defaults further down.
     */
    private fun handleLuaSetup(call: MethodCall, result: Result) {

        // The elvis with return answers the error and leaves the method in one step, so no builder
        // is created.
        val url: String = call.argument("url") ?: return result.error("-1", "no url", "")
        val pub: String = call.argument("pub") ?: return result.error("-1", "no pub", "")
        val debugMode: Boolean = call.argument("debugMode") ?: false
        val speechLogPath: String? = call.argument("speechLogPath")
        val builder = Builder()
        builder.setEnvHandler(object : EngineEnvHandler {
            override fun obtainEndPoint(): String = url
            override fun obtainPublicKey(): String = pub
        })

        // Each level first runs the interface's default body. Every level except d then forwards
        // the message to Dart through postLocalLog, so debug lines stay native only.
        builder.setLogger(object : ILogger {
            override fun d(tag: String, msg: String) {
                super.d(tag, msg)
            }

            override fun e(tag: String, msg: String) {
                super.e(tag, msg)
                postLocalLog("e", tag, msg, null)
            }

            override fun i(tag: String, msg: String) {
                super.i(tag, msg)
                postLocalLog("i", tag, msg, null)
            }

            override fun w(tag: String, msg: String) {
                super.w(tag, msg)
                postLocalLog("w", tag, msg, null)
            }

            // The throwable variant also sends the stack trace text built by stackTraceToString.
            override fun e(tag: String, msg: String?, e: Throwable) {
                super.e(tag, msg, e)
                postLocalLog("e", tag, msg, stackTraceToString(e))
            }
        })

        // The call is captured, so these getters read its arguments whenever the SDK asks. The
        // defaults are "DemoApp", "0.1", "100" and user 0, and the channel is always null.
        builder.setAppInfoHandler(object : AppInfoHandler {
            override fun obtainAppName(): String {
                return call.argument("appId") ?: "DemoApp"
            }

            override fun obtainAppVersion(): String? {
                return call.argument("appVersion") ?: "0.1"
            }

            override fun obtainBuild(): String? {
                return call.argument("buildVersion") ?: "100"
            }

            override fun obtainChannel(): String? {
                return null
            }

            override fun obtainUserId(): Int {
                return call.argument("userId") ?: 0
            }

        })

        // Reports are forwarded on the main thread because Flutter channel calls must be made
        // there. The Log line runs at once, so it can appear before the forward.
        builder.setLuaReportHttpListener { report ->
            MainScope().launch {
                channel.invokeMethod("handlerLog", report)
            }
            Log.i(tag, "lua report onExecute: $report")
        }

        // Gson parses data.toString() into a Map, so Dart gets a map only when that string is a
        // JSON object; numbers in it come back as Double.
        builder.setServiceTrackListener { data ->
            MainScope().launch {
                val mapData = GsonBuilder().create().fromJson(data.toString(),Map::class.java)
                channel.invokeMethod("handlerDataTrack",mapData)
            }
            Log.i(tag, "onTrack: $data")
        }

        // The speech log path is set only when Dart sent one; otherwise the builder keeps its own
        // setting.
        builder.setDebugMode(debugMode)
        if (speechLogPath != null) {
            builder.setMsSpeechLogPath(speechLogPath)
        }

        // The SDK is initialised before askConfig is launched. The reply comes once the engine is
        // set up: true, or false when no config could be had.
        EngineSDK.initSDK(application, builder)

        // askConfig is awaited inside the coroutine, so the Result is answered on the main thread
        // after the call completes.
        MainScope().launch{
            result.success(TranslationApi.askConfig() != null)
        }
    }

    /**
     * Missing audioPath replies "-3" and missing targetLang replies "-4", both before any
     * coroutine starts.
     */
    private fun handleStt(call: MethodCall, result: Result) {
        val audioPath: String? = call.argument("audioPath")
        if (audioPath == null) {
            result.error("-3","audio path is null",null)
            return
        }
        val targetLang: String? = call.argument("targetLang")
        if (targetLang == null) {
            result.error("-4","targetLang is null",null)
            return
        }
        // duration defaults to 0 and serviceScenario to "Unknown" when Dart omits them.
        val duration: Int = call.argument("duration") ?: 0
        val serviceScenario: String = call.argument("serviceScenario") ?: "Unknown"
        MainScope().launch{
            val dataString = TranslationApi.doSpeakToText(audioPath,targetLang,duration,serviceScenario)
            Log.i(tag,"stt result:$dataString")
            // Gson turns every JSON number into a Double when parsing into a Map, so a field sent
            // as 3 reaches Dart as 3.0.
            val mapData = GsonBuilder().create().fromJson(dataString,Map::class.java)
            result.success(mapData)
        }
    }

    /**
     * The reply to Dart is tied to onStart or onFailure, not to the synchronous return of
     * startContinuousAssessment.
     */
    private fun handleStartContinuousAssessment(call: MethodCall, result: Result) {
        // A running plain recognition also blocks assessment, with the same "-21" code used by the
        // recognition start.
        if (recognizer != null || session != null) {
            result.error("-21", "SESSION_ALREADY_ACTIVE", null)
            return
        }

        val targetLang: String? = call.argument("targetLang")
        val endSilenceTimeoutMs: String? = call.argument("endSilenceTimeoutMs")
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null)
            return
        }

        val serviceScenario: String = call.argument("serviceScenario") ?: "Unknown"
        // Without a Dart id, one is made from the clock, for example "android-1700000000000".
        val newSessionId: String = call.argument("sessionId")
            ?: "android-${System.currentTimeMillis()}"
        // Shared by the onStart and onFailure callbacks; compareAndSet lets whichever fires first
        // reply, so the Result is never answered twice.
        val resultReplied = AtomicBoolean(false)
        // Set before the session exists, so the onStart event emitted from the callback already
        // carries the id and sequence 1.
        sessionId = newSessionId
        sequence = 0L
        // The widget gets the app cache directory, which gives it a place to write files; stop
        // passes deleteFile to decide whether they are kept.
        session = ContinuousAssessmentWidget(
            targetLang,
            endSilenceTimeoutMs,
            serviceScenario,
            application.cacheDir
        )

        // onSuccess only logs. Dart's start call completes when onStart fires, after onStart's own
        // event has been emitted.
        session!!.startContinuousAssessment(
            onStart = {
                Log.i(tag, "startContinuousAssessment native ready sessionId:$newSessionId")
                emitContinuousEvent("onStart")
                if (resultReplied.compareAndSet(false, true)) {
                    MainScope().launch {
                        result.success(
                            mapOf(
                                "sessionId" to newSessionId,
                                "status" to "started",
                            )
                        )
                    }
                }
            },
            onRecognizing = { text -> onInterimText(text) },
            onRecognized = { reason, text, audioPath -> onRecognized(reason, text, audioPath) },
            onError = { errorCode -> onAssessmentError(errorCode) },
            onSuccess = { logSdkStartRequested(newSessionId) },
            onFailure = { errorCode -> onSdkStartFailed(resultReplied, result, errorCode) }
        )
    }

    /**
     * Interim text goes out as a non-terminal event under "interimText".
     */
    private fun onInterimText(text: String) {
        emitContinuousEvent(
            event = "onRecognizing",
            extra = mapOf("interimText" to text),
        )
    }

    /**
     * A finished segment carries its text, the engine's reason and the audio file path under the
     * keys below.
     */
    private fun onRecognized(reason: String, text: String, audioPath: String) {
        emitContinuousEvent(
            event = "onRecognized",
            extra = mapOf(
                "segmentText" to text,
                "reason" to reason,
                "audioPath" to audioPath
            ),
        )
    }

    /**
     * Engine errors are reported with the fixed code "AZURE_CANCELED" and the engine's code as
     * message, marked terminal.
     */
    private fun onAssessmentError(errorCode: String) {
        emitContinuousEvent(
            event = "onError",
            extra = mapOf(
                "code" to "AZURE_CANCELED",
                "message" to errorCode,
            ),
            terminal = true,
        )
        // Cleared after the emit, which reads sessionId synchronously, so the error event still
        // carries the id; clearing lets a new start proceed.
        session = null
        sessionId = null
    }

    private fun logSdkStartRequested(sessionId: String) {
        Log.i(tag, "startContinuousAssessment sdk start requested sessionId:$sessionId")
    }

    /**
     * Start failure clears the session state, so the next start is not blocked, and emits no
     * event.
     */
    private fun onSdkStartFailed(
        resultReplied: AtomicBoolean,
        result: Result,
        errorCode: String
    ) {
        session = null
        sessionId = null
        // Replies "-1" only if onStart has not already answered the call.
        if (resultReplied.compareAndSet(false, true)) {
            MainScope().launch {
                result.error("-1", errorCode, null)
            }
        }
    }

    /**
     * Each payload has the same base fields plus the event's extra keys. For example, after start,
     * onStart goes out as sequence 1, the first onRecognizing as 2, and an error as 3 with
     * terminal true.
     */
    private fun emitContinuousEvent(
        event: String,
        extra: Map<String, Any?> = emptyMap(),
        terminal: Boolean = false,
    ) {
        // Returns before counting, so dropped events do not use up sequence numbers.
        val currentSessionId = sessionId ?: return
        // Raised on the caller's thread; the payload holds the value at build time, so the log
        // line reads payload["sequence"] rather than the field, which later events may have moved.
        sequence += 1L

        val payload = mutableMapOf<String, Any?>(
            "schemaVersion" to 1,
            "feature" to "continuousPronAssessment",
            "sessionId" to currentSessionId,
            "sequence" to sequence,
            "timestampMs" to System.currentTimeMillis(),
            "platform" to "android",
            "event" to event,
            "terminal" to terminal,
        )
        // putAll runs after the base map is built, so an extra key with a base name, such as
        // "event", would replace the base value.
        payload.putAll(extra)

        // The same payload goes both to the event stream, if a listener exists, and to the
        // "continuousPronAssessmentEvent" method on the channel.
        MainScope().launch {
            // Interim onRecognizing events are not logged; every other event is.
            if (event != "onRecognizing")
                Log.i(tag, "emitContinuousAssessmentEvent event:$event sessionId:$currentSessionId sequence:${payload["sequence"]} hasEventSink:${eventSink != null}")
            eventSink?.success(payload)
            channel.invokeMethod("continuousPronAssessmentEvent", payload)
        }
    }

    /**
     * Recognition refuses with "-21" both when a recognition runs and when an assessment session
     * is live, with different messages for each.
     */
    private fun handleStartContinuousRecognition(call: MethodCall, result: Result) {
        if (recognizer != null) {
            result.error("-21","task is running, please stop it first",null)
            return
        } else if (session != null) {
            result.error("-21","SESSION_ALREADY_ACTIVE",null)
            return
        }
        val targetLang: String? = call.argument("targetLang")
        val endSilenceTimeoutMs: String? = call.argument("endSilenceTimeoutMs")
        if (targetLang == null) {
            result.error("-4","targetLang is null",null)
            return
        }
        // Unlike assessment, this path keeps no session id or sequence, and its events are plain
        // maps keyed by "event".
        recognizer = PluginSttWidget(targetLang,endSilenceTimeoutMs)

        // Here Dart's start call completes on onSuccess; onStart only emits the stream event.
        recognizer!!.startContinuousRecognition(
            onStart = { notifyEventStart() },
            onRecognizing = { text -> notifyRecognizing(text) },
            onRecognized = { reason, text, audioPath -> notifyRecognized(reason, text, audioPath) },
            onError = { error -> notifyError(error) },
            onSuccess = { replySuccessEmpty(result) },
            // A failed start holds nothing, so it does not block the next one.
            onFailure = { error -> recognizer = null; replyError(result, error) }
        )
    }

    /**
     * Replies are posted to the main scope, so callbacks from any thread answer Flutter on the
     * main thread.
     */
    private fun replySuccessEmpty(result: Result) {
        MainScope().launch {
            result.success(null)
        }
    }

    private fun replyError(result: Result, error: String) {
        MainScope().launch {
            result.error("-1", error, null)
        }
    }

    /**
     * These recognition events use the keys "text", "reason", "path" and "error", unlike the
     * assessment event keys.
     */
    private fun notifyEventStart() {
        MainScope().launch {
            eventSink?.success(mapOf("event" to "onStart"))
        }
    }

    private fun notifyRecognizing(text: String) {
        MainScope().launch {
            eventSink?.success(mapOf("event" to "onRecognizing", "text" to text))
        }
    }

    private fun notifyRecognized(reason: String, text: String, audioPath: String) {
        MainScope().launch {
            eventSink?.success(mapOf("event" to "onRecognized","text" to text,
                "reason" to reason,
                "path" to audioPath
            ))
        }
    }

    private fun notifyError(error: String) {
        MainScope().launch {
            eventSink?.success(mapOf("event" to "onError","error" to error))
        }
    }

    /**
     * With no recognizer the safe call does nothing and Dart still gets success; resume behaves
     * the same way.
     */
    private fun handlePauseRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            recognizer?.pauseContinuousRecognition()
            result.success(null)
        }
    }

    private fun handleResumeRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            recognizer?.resumeContinuousRecognition()
            result.success(null)
        }
    }

    /**
     * Stop always replies success and clears the field, so a new recognition may start even if
     * none was running.
     */
    private fun handleStopContinuousRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            recognizer?.release()
            recognizer = null
            result.success(null)
        }
    }

    /**
     * Stopping with no session is not an error: Dart gets null as success.
     */
    private fun handleStopContinuousAssessment(result: Result) {
        MainScope().launch {
            // Takes a snapshot, so later changes to the field do not affect this stop.
            val currentSession = session
            if (currentSession == null) {
                Log.i(tag, "stopContinuousAssessment ignored: widget is null")
                result.success(null)
                return@launch
            }

            try {
                Log.i(tag, "stopContinuousAssessment start")
                val payload = currentSession.stopContinuousAssessment(
                    reason = "stop",
                    deleteFile = false,
                )
                // The safe casts make a missing or differently typed assessment block log as null
                // instead of throwing.
                val assessment = payload["assessment"] as? Map<*, *>
                val pronunciationAssessment =
                    assessment?.get("PronunciationAssessment") as? Map<*, *>
                Log.i(
                    tag,
                    "stopContinuousAssessment success transcriptLength:${(payload["finalTranscript"] as? String)?.length ?: 0} assessmentStatus:${payload["assessmentStatus"]} assessmentKeys:${assessment?.keys} pronScores:${pronunciationAssessment}"
                )
                // The payload is replied before the terminal onStop event is emitted; both happen
                // while sessionId is still set.
                result.success(payload)
                emitContinuousEvent(
                    event = "onStop",
                    extra = mapOf("reason" to "stop"),
                    terminal = true,
                )
            } catch (error: Exception) {
                Log.e(tag, "stopContinuousAssessment error:${error.message}")
                result.error("-1", error.message ?: "stopContinuousAssessment error", null)
                emitContinuousEvent(
                    event = "onError",
                    extra = mapOf(
                        "code" to "STOP_FAILED",
                        "message" to (error.message ?: "stop failed"),
                    ),
                    terminal = true,
                )
            } finally {
                // finally clears the session on success and failure alike, so a failed stop never
                // leaves a start blocked.
                session = null
                sessionId = null
            }
        }
    }

    /**
     * Cancel with no session replies success with no event.
     */
    private fun handleCancelAssessment(result: Result) {
        MainScope().launch {
            val currentSession = session
            if (currentSession == null) {
                result.success(null)
                return@launch
            }

            // Cancel uses the stop path with deleteFile true and ignores the returned payload. A
            // failed stop is only logged, so the session is still cleared and Dart gets its reply.
            try {
                currentSession.stopContinuousAssessment(
                    reason = "cancel",
                    deleteFile = true,
                )
            } catch (error: Exception) {
                Log.e(tag, "cancelContinuousAssessment error:${error.message}")
            }
            // Emitted before the fields are cleared below, so the onStop event still carries the
            // session id and next sequence.
            emitContinuousEvent(
                event = "onStop",
                extra = mapOf("reason" to "cancel"),
                terminal = true,
            )
            session = null
            sessionId = null
            result.success(null)
        }
    }

    /**
     * Only text is required ("-2"). targetLang defaults to "en", scenario to "Unknown", rate to
     * 1.0 and engine to an empty string, while voiceName passes through as null.
     */
    private fun handleTts(call: MethodCall, result: Result) {
        val text: String? = call.argument("text")
        if (text == null) {
            result.error("-2", "no text", null)
            return
        }

        val targetLang: String? = call.argument("targetLang")
        val ttsTargetLang = targetLang ?: "en"
        val serviceScenario: String? = call.argument("serviceScenario")
        val ttsServiceScenario = serviceScenario ?: "Unknown"
        val voiceName: String? = call.argument("voiceName")
        val voiceRate: Double? = call.argument("voiceRate")
        val voiceRateVal = voiceRate ?: 1.0
        val engine: String? = call.argument("engine")
        val ttsEngine = engine ?: ""

        Log.i(
            tag,
            "doTTS text:$text targetLang:$ttsTargetLang serviceScenario: $ttsServiceScenario voiceName: $voiceName engine: $ttsEngine",
        )
        // Timing starts before the coroutine is launched, so the logged total includes the wait
        // for main-thread dispatch.
        val time = System.currentTimeMillis()

        MainScope().launch {
            val dataString =
                TranslationApi.doTextToSpeech(
                    text,
                    ttsTargetLang,
                    ttsServiceScenario,
                    voiceName,
                    voiceRateVal,
                    ttsEngine
                )
            val total = System.currentTimeMillis() - time
            Log.i(tag, "tts($total ms) result:$dataString")

            // Parsing uses a fresh Gson per call, with numbers becoming Double as in stt.
            val mapData = GsonBuilder().create().fromJson(dataString, Map::class.java)
            result.success(mapData)
        }
    }

    /**
     * Only text is required; targetLang defaults to "en" and serviceScenario to "Unknown".
     */
    private fun handleTranslate(call: MethodCall, result: Result) {
        val text: String? = call.argument("text")
        if (text == null) {
            result.error("-2", "no text", null)
            return
        }

        val targetLang: String? = call.argument("targetLang")
        val trans_targetLang = targetLang ?: "en"
        val serviceScenario: String? = call.argument("serviceScenario")
        val trans_serviceScenario = serviceScenario ?: "Unknown"
        Log.i(
            tag,
            "translate text:$text targetLang:$trans_targetLang serviceScenario: $trans_serviceScenario"
        )

        MainScope().launch {
            // The second argument is passed as null.
            val dataString =
                TranslationApi.doTranslate(text, null, trans_targetLang, trans_serviceScenario)
            Log.i(tag, "translate result:$dataString")

            val mapData = GsonBuilder().create().fromJson(dataString, Map::class.java)
            result.success(mapData)
        }
    }

    /**
     * Only text is required; the scenario defaults to "Unknown".
     */
    private fun handleTransliterate(call: MethodCall, result: Result) {
        val text: String? = call.argument("text")
        if (text == null) {
            result.error("-2", "no text", null)
            return
        }
        val serviceScenario: String? = call.argument("serviceScenario")
        val trans_serviceScenario = serviceScenario ?: "Unknown"
        Log.i(
            tag,
            "transliterate text:$text , serviceScenario: $trans_serviceScenario"
        )

        MainScope().launch {
            val dataString =
                TranslationApi.doTransliteration(text, trans_serviceScenario)
            Log.i(tag, "transliteration result:$dataString")

            val mapData = GsonBuilder().create().fromJson(dataString, Map::class.java)
            result.success(mapData)
        }
    }

    /**
     * Checks run in the order voicePath ("-3"), targetLang ("-4"), text ("-2"), and the file's
     * existence ("-5") is checked inside the coroutine.
     */
    private fun handleVoiceTest(call: MethodCall, result: Result) {
        val voicePath: String? = call.argument("voicePath")
        if (voicePath == null) {
            result.error("-3", "voice path is null", null)
            return
        }
        val targetLang: String? = call.argument("targetLang")
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null)
            return
        }
        val text: String? = call.argument("text")
        if (text == null) {
            result.error("-2", "no text", null)
            return
        }
        val serviceScenario: String? = call.argument("serviceScenario")
        val trans_serviceScenario = serviceScenario ?: "Unknown"
        val time = System.currentTimeMillis()

        MainScope().launch {
            try {
                val file = File(voicePath)
                if (!file.exists()) {
                    result.error("-5", "voice file does not exist", null)
                    return@launch
                }
                
                // The whole file is read into memory and wrapped as a stream for the engine, so
                // file size bounds memory use here.
                val audioBytes = file.readBytes()
                val inputStream = ByteArrayInputStream(audioBytes)
                
                // The Result is answered from the callback; a parse failure there is only logged.
                TranslationApi.doVoiceTestRecognizerByStream(
                    text,
                    targetLang,
                    inputStream,
                    trans_serviceScenario,
                    time,
                    { dataString ->
                        try {
                            val mapData = GsonBuilder().create().fromJson(dataString, Map::class.java)
                            result.success(mapData)
                        } catch (e: Exception) {
                            Log.i(tag, "doVoiceTestRecognizer error:${e.message}")
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e(tag, "Failed to read voice file: ${e.message}")
                // Any exception from reading the file or starting the call replies "-6" with the
                // message.
                result.error("-6", "Failed to read voice file: ${e.message}", null)
            }
        }
    }

    /**
     * text may be null and is passed through; only targetLang is required ("-4").
     */
    private fun handleRecognizeFromMicrophone(call: MethodCall, result: Result) {
        val text: String? = call.argument("text")
        val targetLang: String? = call.argument("targetLang")
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null)
            return
        }
        val serviceScenario: String? = call.argument("serviceScenario")
        val trans_serviceScenario = serviceScenario ?: "Unknown"
        MainScope().launch {
            // The handle is stored when the call returns, and the result callback clears it after
            // replying with the parsed map.
            assessment = TranslationApi.startMicroAssessment(
                text, targetLang, trans_serviceScenario,
                { dataString ->
                    try {
                        val mapData =
                            GsonBuilder().create().fromJson(dataString, Map::class.java)
                        result.success(mapData)
                        assessment = null
                    } catch (e: Exception) {
                        Log.i(tag, "doVoiceTestRecognizerAsync error:${e.message}")
                    }
                },
                {
                    // The second callback tells Dart, through "startRecognize" with no arguments,
                    // that the native side has started.
                    channel.invokeMethod("startRecognize", null)
                })
        }
    }

    /**
     * Passes the stored handle as is, even when null, and always replies success.
     */
    private fun handleStopRecognize(call: MethodCall, result: Result) {
        MainScope().launch {
            TranslationApi.stopMicroAssessment(assessment)
            result.success(null)
        }
    }

    /**
     * Null gives an empty string; otherwise printStackTrace writes into a StringWriter whose text
     * is returned.
     */
    private fun stackTraceToString(e: Throwable?): String {
        e ?: return ""
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return sw.buffer.toString()
    }

    /**
     * Dart always receives four string keys; a null msg or trace becomes an empty string.
     */
    private fun postLocalLog(method: String, tag: String, msg: String?, e: String?) {
        MainScope().launch {
            val map = hashMapOf<String, String>()
            map["method"] = method
            map["tag"] = tag
            map["msg"] = msg ?: ""
            map["e"] = e ?: ""
            channel.invokeMethod("handleLocalLog", map)
        }
    }

    /**
     * Handlers are removed first, then the live recognition and assessment are released and their
     * fields cleared.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        // The sink is already null here, so no terminal event reaches Dart for the session stopped
        // below.
        recognizer?.release()
        recognizer = null
        // The assessment is stopped with deleteFile true and its payload is discarded.
        session?.stopContinuousAssessment(reason = "destroy", deleteFile = true)
        session = null
        sessionId = null
    }
}
