/*
 * Checks channel replies before setup: the platform version, an unknown method and a luaSetup call
 * with a bad argument. It then checks that finishing the activity during continuous recognition
 * releases the microphone and leaves both the method channel and the event channel answering
 * notImplemented.
 */
package app.speech

import android.media.AudioRecord
import android.os.Build
import examples.Device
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
        // Setup given only a pub argument fails with -1.
        assertEquals("error -1", dart.call("luaSetup", mapOf("pub" to "key")))
    }

    @Test
    fun finishingTheActivityDetachesThePluginAndReleasesTheCapture() {
        Device.microphone(Device.Wav(DartSide.speech("hello big world ".repeat(4))))
        val dart = DartSide.started()
        dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US"))
        dart.call("resumeContinuousRecognition")
        assertTrue(dart.until { dart.events.any { (it as Map<*, *>)["event"] == "onRecognizing" } })
        val microphone = Device.lastRecord!!
        // The activity is paused, stopped and destroyed while recognition is still running.
        dart.controller.pause().stop().destroy()

        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.state)
        assertEquals("not implemented", dart.call("getPlatformVersion"))
        var listen: String? = null
        // notImplemented is the only callback that sets listen, so the assertion proves the event
        // channel no longer takes a listen.
        dart.messenger.send("ht_translation_event", MethodCall("listen", null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {
                listen = "not implemented"
            }
        })
        assertEquals("not implemented", listen)
    }
}
