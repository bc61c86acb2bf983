package app.speech

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationPluginTest {

    @Test
    fun platformVersionAndArgumentChecks() {
        val dart = DartSide()
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion"))
        assertEquals("not implemented", dart.call("noSuchMethod"))
        assertEquals("error -1", dart.call("luaSetup", mapOf("pub" to "key")))
    }

    @Test
    fun finishingTheActivityDetachesThePlugin() {
        val dart = DartSide()
        dart.controller.pause().stop().destroy()

        assertEquals("not implemented", dart.call("getPlatformVersion"))
        var listen: String? = null
        dart.messenger.send("ht_translation_event", MethodCall("listen", null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {
                listen = "not implemented"
            }
        })
        assertEquals("not implemented", listen)
        assertTrue(dart.events.isEmpty())
    }
}
