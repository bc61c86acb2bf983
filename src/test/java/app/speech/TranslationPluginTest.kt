package app.speech

import android.os.Build
import android.os.Looper
import com.draretra.hellowords.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslationPluginTest {

    /** What the Dart side got back for one call. */
    private class Reply : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = "error $errorCode"
        }

        override fun notImplemented() {
            value = "not implemented"
        }
    }

    private fun MethodChannel.call(method: String, arguments: Any? = null): Any? {
        val reply = Reply()
        invokeMethod(method, arguments, reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply.value
    }

    @Test
    fun platformVersionAndArgumentChecks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = MethodChannel(activity.flutterEngine.dart, "ht_translation")
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion"))
        assertEquals("not implemented", dart.call("noSuchMethod"))
        assertEquals("error -1", dart.call("luaSetup", mapOf("pub" to "key")))
    }

    @Test
    fun finishingTheActivityDetachesThePlugin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = controller.get().flutterEngine.dart
        val events = mutableListOf<Any?>()
        dart.setMessageHandler("ht_translation_event") { event, _ -> events.add(event) }
        val listen = Reply()
        dart.send("ht_translation_event", MethodCall("listen", null), listen)
        assertEquals(null, listen.value)

        controller.pause().stop().destroy()

        val channel = MethodChannel(dart, "ht_translation")
        assertEquals("not implemented", channel.call("getPlatformVersion"))
        val again = Reply()
        dart.send("ht_translation_event", MethodCall("listen", null), again)
        assertEquals("not implemented", again.value)
        assertTrue(events.isEmpty())
    }
}
