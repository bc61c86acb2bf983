package app.speech

import android.os.Looper
import com.draretra.hellowords.MainActivity
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.Server

/** The Dart side of a started MainActivity: calls to the plug-in, its events and its calls to Dart. */
class DartSide {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val messenger = controller.get().flutterEngine.dart
    val channel = MethodChannel(messenger, "ht_translation")
    val events = mutableListOf<Any?>()
    val platformCalls = mutableListOf<MethodCall>()

    init {
        channel.setMethodCallHandler { call, result ->
            platformCalls.add(call)
            result.success(null)
        }
        messenger.setMessageHandler("ht_translation_event") { event, _ -> events.add(event) }
        messenger.send("ht_translation_event", MethodCall("listen", null), null)
    }

    /** A call sent; its reply, once it comes: the value, "error CODE", or "not implemented". */
    inner class Call(method: String, arguments: Any?) {
        var reply: Any? = null
        @Volatile var replied = false

        init {
            channel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = answer(result)
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode")
                override fun notImplemented() = answer("not implemented")
            })
        }

        private fun answer(value: Any?) {
            reply = value
            replied = true
        }

        /** The reply; fails when none comes in time. */
        fun await(timeoutMs: Long = 30_000): Any? {
            check(until(timeoutMs) { replied }) { "no reply in time" }
            return reply
        }
    }

    fun call(method: String, arguments: Any? = null): Any? = Call(method, arguments).await()

    /** Runs the main thread until the condition holds (or the time is up). */
    fun until(timeoutMs: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return condition()
    }

    fun setUp(server: Server): Any? = call("luaSetup", mapOf("url" to server.url(), "pub" to server.publicKey()))

    companion object {
        /** One server for a test class, on a free loopback port. */
        fun server(vararg azure: String) = Server(0, azure.toSet())

        private var shared: Server? = null

        /**
         * A Dart side set up (luaSetup) against this JVM's server, which the first call starts with
         * the services named on azure; each test class runs in a JVM of its own.
         */
        fun started(vararg azure: String): DartSide {
            val server = shared ?: server(*azure).also { started ->
                shared = started
                Runtime.getRuntime().addShutdownHook(Thread { started.stop() })
            }
            return DartSide().also { check(it.setUp(server) == true) }
        }

        /** A WAV of the text, as the speech service speaks it. */
        fun speech(text: String): ByteArray =
            SpeechSynthesizer(SpeechConfig.fromAuthorizationToken("test", "test"), null).SpeakText(text).audioData
    }
}
