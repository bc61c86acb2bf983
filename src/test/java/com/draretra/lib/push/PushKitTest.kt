/*
 * Robolectric tests of push registration across vendors. device sets the manufacturer and brand
 * and installs package entries, optionally the Play services package, to meet each vendor's
 * conditions; register calls PushKit.register with a Recorder and idles the main looper until
 * updates stop; the assertions read the types or tokens in the last update. PushManager.instance
 * is shared, so a plug-in or callback registered earlier in a test, or modules set up by an
 * earlier test, still count later.
 */
package com.draretra.lib.push

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Observer
import com.draretra.lib.push.core.ILog
import com.draretra.lib.push.fcm.HTFirebaseMessagingService
import com.draretra.lib.push.mi.MiPush
import com.google.firebase.messaging.FirebaseMessaging
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PushKitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Keeps a copy of the second list of each update and counts module-config signals; the !!
     * fails the test if an update comes without a second list.
     */
    private class Recorder : IPushCallback {
        var moduleConfigs = 0
        var updates = mutableListOf<List<PushResult>>()
        override fun onUpdated(first: List<PushResult>?, second: List<PushResult>?) {
            updates.add(second!!.toList())
        }

        override fun onModuleConfig() {
            moduleConfigs++
        }

        override fun onGeTuiWatchCallBack(bundle: Bundle?) {}
    }

    /**
     * Packages are only ever added, so later steps of a test still see earlier ones. Because the
     * vararg follows a defaulted parameter, a caller passing packages gives playServices
     * positionally, as the last step of the first test does.
     */
    private fun device(manufacturer: String, playServices: Boolean = false, vararg packages: String) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(manufacturer)
        val names = packages.toList() + if (playServices) listOf("com.google.android.gms") else emptyList()
        names.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
    }

    /**
     * Polls for up to five seconds, idling the main looper between checks so posted work runs, and
     * fails with "timed out" if the condition never holds.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", condition())
    }

    /** Registers and waits until the updates settle: a vendor's broadcast may update before the request ends. */
    private fun register(areaCode: String?): Recorder {
        val recorder = Recorder()
        PushKit.register(app, areaCode, recorder)
        until { recorder.updates.isNotEmpty() }
        // Starting at -1 forces at least one round; the loop ends after a round of ten idles and
        // 10 ms sleeps that adds no update.
        var seen = -1
        while (seen != recorder.updates.size) {
            seen = recorder.updates.size
            repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        return recorder
    }

    private fun Recorder.types() = updates.last().map { it.type }.distinct()

    @Test
    fun registersTheVendorsThatMatchTheDevice() {
        device("Xiaomi", playServices = true)
        val china = register("CN")
        assertEquals(1, china.moduleConfigs)
        // Play services is installed too, yet in CN on this device only Mi push reports, and its
        // token is not empty.
        assertEquals(listOf(MiPush.TYPE), china.types())
        assertTrue(china.updates.last()[0].token!!.isNotEmpty())

        device("Google", playServices = true)
        // Type 0 here is what the refresh test later matches for a Firebase token.
        assertEquals(listOf(0), register("US").types())

        device("vivo")
        assertEquals(listOf(3), register("CN").types())

        device("HUAWEI")
        assertEquals(listOf(6), register("CN").types())

        device("OPPO", false, "com.heytap.mcs")
        assertEquals(listOf(4), register("CN").types())
    }

    @Test
    fun lowPriorityIsAskedOnlyWithoutAHighPriorityToken() {
        device("Xiaomi")
        register("CN")
        var asked = 0
        // A type 9, low-priority plug-in whose condition always holds and which counts its
        // requests, so only priority decides whether it is asked.
        PushManager.instance.registerPlugin(object : IPush(9, PushManager.PUSH_PRIORITY_LOW) {
            override suspend fun request(context: Context): Any = PushResult(0, null, 9, "low").also { asked++ }
            override fun inflatePushDataFromBundle(bundle: Bundle?) = emptyMap<String, String>()
            override fun guessConditional(context: Context, areaCode: String?) = true
        })
        assertEquals(listOf(MiPush.TYPE), register("CN").types())
        // The high-priority Mi token is present, so the low plug-in is never requested.
        assertEquals(0, asked)

        device("Generic")
        // No vendor matches the Generic device, which has no Play services in this test, so the
        // low plug-in is asked once and its token is the whole last update.
        assertEquals(listOf("low"), register("US").updates.last().map { it.token })
        assertEquals(1, asked)
    }

    @Test
    fun waitPushInitOnlySignalsReadiness() {
        // the first call may find the modules set up by an earlier test of this JVM or set them up
        val first = Recorder()
        PushKit.waitPushInit(app, first)
        until { first.moduleConfigs == 1 }
        assertTrue(PushManager.instance.moduleInited())
        // once they are set up, readiness is signalled at once
        val second = Recorder()
        PushKit.waitPushInit(app, second)
        // Checked with no idling, so once modules are set up the signal comes synchronously within
        // waitPushInit.
        assertEquals(1, second.moduleConfigs)
        assertTrue(first.updates.isEmpty() && second.updates.isEmpty())
    }

    @Test
    fun refreshedTokensReachTheCallback() {
        device("Google", playServices = true)
        val recorder = register("US")

        // Feeds a new token straight into a Robolectric-built Firebase service; the recorder must
        // get a further update carrying it as type 0.
        Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get().onNewToken("fresh-fcm")
        until { recorder.updates.size > 1 }
        assertTrue(recorder.updates.last().any { it.type == 0 && it.token == "fresh-fcm" })

        app.sendBroadcast(Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.packageName).putExtra("reg_id", "fresh-vivo"))
        until { recorder.updates.last().any { it.type == 3 && it.token == "fresh-vivo" } }
    }

    @Test
    fun arrivedMiMessagesReachTheOnlineMessageObserver() {
        device("Xiaomi")
        register("CN")
        val received = mutableListOf<Map<String, String>>()
        val observer = Observer<Map<String, String>> { received.add(it) }
        PushManager.instance.registerOnlineMessageLive(observer)
        val message = MiPushMessage().apply { content = "hi"; extra = mapOf("word" to "hello") }
        app.sendBroadcast(Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.packageName).putExtra("key_message", message))
        until { received.isNotEmpty() }
        assertEquals(mapOf("word" to "hello"), received.single())
        PushManager.instance.unRegisterOnlineMessageLive(observer)

        val bundle = Bundle().apply { putSerializable("key_message", message); putInt("n", 1) }
        // With the Mi type the serialized message's extra is returned; with type 0 the bundle's
        // own entries come back as strings, so the int 1 reads "1".
        assertEquals(mapOf("word" to "hello"), PushKit.inflatePushDataFromBundle(MiPush.TYPE.toByte(), bundle))
        assertEquals("1", PushKit.inflatePushDataFromBundle(0, bundle)["n"])
    }

    @Test
    fun settingsLoggerAndUnregister() {
        val lines = mutableListOf<String>()
        PushKit.setLogger(object : ILog {
            override fun v(tag: String, msg: String) { lines.add(msg) }
            override fun i(tag: String, msg: String) { lines.add(msg) }
            override fun d(tag: String, msg: String) { lines.add(msg) }
            override fun w(tag: String, msg: String) { lines.add(msg) }
            override fun w(tag: String, tr: Throwable?) {}
            override fun w(tag: String, msg: String, tr: Throwable?) { lines.add(msg) }
            override fun e(tag: String, msg: String) { lines.add(msg) }
            override fun e(tag: String, tr: Throwable?) {}
            override fun e(tag: String, msg: String, tr: Throwable?) { lines.add(msg) }
        })
        device("Xiaomi", playServices = true)
        val recorder = register("CN")
        assertTrue(lines.any { it.startsWith("request task list") })

        PushKit.setAutoInitEnable(false)
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)

        PushKit.getSp(app)!!.edit().putString("token", "t").commit()
        PushKit.clearSp(app)
        // clearSp empties the same preferences that getSp returns.
        assertNull(PushKit.getSp(app)!!.getString("token", null))

        val updates = recorder.updates.size
        PushKit.unRegister(app)
        assertNull(PushManager.instance.pushCallback)
        Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get().onNewToken("after")
        shadowOf(Looper.getMainLooper()).idle()
        // After unRegister the callback is null, so a new Firebase token adds no update, even
        // after idling the main looper.
        assertEquals(updates, recorder.updates.size)
    }
}
