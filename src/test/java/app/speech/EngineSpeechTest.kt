/*
 * Tests speech calls made straight on the engine library, outside the plug-in's method channel. It
 * covers recording with recognition, the voice test of a file, and live recognition from bytes,
 * from a stream and from the microphone. It also covers pronunciation assessment and the
 * LuaCrashFixTester on the Lua bridge. Each instance starts the Dart side, fetches the config
 * handler and writes the synthesised "hello big world" WAV into the cache directory, so every test
 * shares that handler and audio. Results arrive on callbacks from other threads, and each test
 * polls them with dart.until before asserting.
 */
package app.speech

import android.util.Log
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTLifeCycleCallback
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.test.LuaCrashFixTester
import examples.Device
import examples.LibraryExample
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArrayList

/** The engine library's own speech calls, which the plug-in doesn't make. */
@RunWith(RobolectricTestRunner::class)
class EngineSpeechTest {
    private val dart = DartSide.started()
    /**
     * Blocks on the suspend config call once per test instance. The non-null assertion makes
     * construction fail when no handler comes back.
     */
    private val handler = runBlocking { TranslationApi.askConfig() }!!
    private val wav = DartSide.speech("hello big world")
    /**
     * The same bytes sit both in memory and in this file, so the file-based tests and the
     * byte-based tests hear identical audio.
     */
    private val file = File(dart.controller.get().cacheDir, "hello.wav").apply { writeBytes(wav) }

    /** What a recognition callback got: partial texts (when partials come, final ones are marked partEnd) and final results. */
    private class Results(private val withPartials: Boolean = false) : STTCallBack {
        /**
         * These are thread-safe lists because the recognizer adds to them from its own threads
         * while the test thread reads them.
         */
        val partial = CopyOnWriteArrayList<String>()
        val final = CopyOnWriteArrayList<TranslateResponse>()
        override fun onComplete(data: TranslateResponse) {
            // Without partials, every reply counts as final. With partials, only a reply marked
            // partEnd or one carrying an errorMessage is final, and the rest add their result text
            // to partial. For example, "lalala lala" goes to partial and the partEnd "lalala lala
            // lalala" goes to final.
            if (!withPartials || data.partEnd || data.errorMessage != null) final.add(data) else partial.add(data.result)
        }
    }

    @Test
    fun recordWithSttGivesTheTextAndTheRecording() {
        Device.microphone(Device.Wav(wav))
        var started = false
        // Declared before the start call so that the heard callback can reach its own task and
        // stop it.
        var task: MicroSoftSpeechWithMicPhoneTask? = null
        var result: Pair<String, String?>? = null
        // stopped as soon as all the words are heard, as a user lets go of the button
        task = TranslationApi.startRecordWithSTT("en-US", { started = true }, { heard ->
            if (heard == "lalala lala lalala") TranslationApi.stopRecordWithSTT(task!!) { text, path -> result = text to path }
        }, { result = "error $it" to null })
        // Either the stop callback or the error callback sets result, so a failure also ends the
        // wait, and the text assertion below then rejects it.
        assertTrue(dart.until { result != null })
        assertTrue(started)
        assertEquals("lalala lala lalala", result!!.first)
        // the recording holds the words: 950 ms of 16 kHz 16-bit audio
        assertTrue(File(result!!.second!!).length() >= 30400)

        // the utterance ends on silence before the button is let go: stop still gives its text
        Device.microphone(Device.Wav(wav))
        var late: String? = null
        // The error callback writes late too, so a failing recognizer ends the wait below instead
        // of running it to its timeout.
        val ended = TranslationApi.startRecordWithSTT("en-US", {}, {}, { late = "error $it" })
        // The condition never holds, so this simply lets 3000 ms pass. That gives the recognizer
        // time to end the utterance by itself before stop is called.
        dart.until(3000) { false }
        TranslationApi.stopRecordWithSTT(ended) { text, _ -> late = text }
        assertTrue(dart.until(10_000) { late != null })
        assertEquals("lalala lala lalala", late)
    }

    @Test
    fun voiceTestOfAFile() {
        var reply: String? = null
        runBlocking { TranslationApi.doVoiceTestRecognizer(file.path, "en-US", "hello big world") { reply = it } }
        assertTrue(dart.until { reply != null })
        val json = JSONObject(reply!!)
        assertEquals(reply, 0, json.getInt("code"))
        assertTrue(reply, reply!!.contains("hello big world"))

        // a file that isn't there ends the test without an assessment
        var missing: String? = null
        runBlocking { TranslationApi.doVoiceTestRecognizer(file.path + "x", "en-US", "hello big world") { missing = it } }
        assertTrue(dart.until(10_000) { missing != null })
        assertTrue(missing, !missing!!.contains("NBest"))
    }

    @Test
    fun liveRecognitionOfBytesStreamAndMicrophone() {
        // The server's access token and region are handed to the handler before live recognition
        // starts; hasToken below checks they were taken.
        val sts = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")!!
        handler.refreshToken(sts.token, sts.region)
        val lifecycle = CopyOnWriteArrayList<String>()
        handler.getSttEngine().registerSttLifeCycleCallback(object : STTLifeCycleCallback {
            override fun onSTTStart() { lifecycle.add("start") }
            override fun onSTTStop() { lifecycle.add("stop") }
        })
        // live audio: the words, then a second of silence that ends the utterance
        val live = wav.copyOfRange(44, wav.size) + ByteArray(32000)
        val bytes = Results(withPartials = true)
        handler.translate4Live("en-US", live, bytes)
        assertTrue(handler.hasToken())
        assertTrue(dart.until { bytes.final.isNotEmpty() })
        // Stopped only after the final result, so the lifecycle callback has recorded its stop
        // before the list is compared.
        handler.stopStt4Live()
        assertEquals("lalala lala lalala", bytes.final[0].result)
        assertTrue(bytes.partial.contains("lalala lala"))
        // One live session must give exactly one start and one stop, in that order.
        assertEquals(listOf("start", "stop"), lifecycle)

        val stream = Results()
        // The same PCM is read through a stream this time. Partials are not requested, so every
        // reply lands in final.
        handler.translate4Live("en-US", ByteArrayInputStream(live), stream)
        assertTrue(dart.until { stream.final.isNotEmpty() })
        assertEquals("lalala lala lalala", stream.final[0].result)

        Device.microphone(Device.Wav(wav))
        val microphone = Results()
        handler.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, microphone)
        assertTrue(dart.until { microphone.final.isNotEmpty() })
        assertEquals("lalala lala lalala", microphone.final[0].result)
    }

    @Test
    fun assessBetaScoresAFile() {
        val results = Results()
        handler.assessBeta("hello big world", "en-US", FileInputStream(file), results)
        assertTrue(dart.until { results.final.isNotEmpty() })
        val assessed = results.final[0]
        assertEquals(assessed.errorMessage, 0, assessed.code)
        // The audio says exactly the reference text, so the assessment JSON must rate completeness
        // at 100.
        assertTrue(assessed.assessmentStr, assessed.assessmentStr!!.contains("\"CompletenessScore\":100"))
    }

    @Test
    fun crashFixTesterRunsOnTheBridge() {
        val bridge = LuaBridge.obtainInstance()!!
        bridge.executeScript(LibraryExample.CRASH_TEST_SCRIPT)
        // The script is loaded first, then every tester check runs on the bridge. Their outcomes
        // are read back only from the logs under the tester's tag.
        runBlocking { LuaCrashFixTester.runAllTests(bridge) }
        val logs = ShadowLog.getLogsForTag("LuaCrashFixTester").map { it.msg }
        // single throws if no log line, or more than one, starts with the prefix, so each check
        // also proves its message was logged exactly once.
        fun line(start: String) = logs.single { it.startsWith(start) }
        assertTrue(line("并发测试完成").contains("成功: 100\n- 失败: 0"))
        assertEquals("复杂参数测试结果: 1", line("复杂参数测试结果"))
        assertTrue(line("快速调用测试完成").contains("成功: 100"))
        assertEquals("异常处理测试结果: nil (应该为null)", line("异常处理测试结果"))
        assertTrue(line("内存泄漏测试完成").contains("结论: 正常"))

        // a cancelled stress test ends at once instead of running its minute out
        val started = System.currentTimeMillis()
        // withTimeoutOrNull cancels the stress test after 500 ms and returns null. The 10-second
        // bound shows that the test gives way to cancellation.
        runBlocking { withTimeoutOrNull(500) { LuaCrashFixTester.stressTest(bridge, 1) } }
        assertTrue(System.currentTimeMillis() - started < 10_000)
    }
}
