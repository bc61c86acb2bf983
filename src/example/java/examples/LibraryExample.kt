package examples

import android.os.Looper
import com.draretra.hellowords.MainActivity
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTLifeCycleCallback
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.test.LuaCrashFixTester
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

/**
 * The engine library's own calls (the plug-in doesn't make them), on an engine set up against the
 * running server: recording with STT, the languages of TEXT, its translation into LANGUAGES, a
 * voice test of a file, live recognition from bytes, a stream and the microphone, the beta
 * assessment, the audio caches, word boundaries of a synthesis, the engine's info and calls, and
 * the Lua crash-fix tester (its stress test runs a minute). The WAV (16 kHz mono) is the microphone
 * and the file; TEXT is what it says; LANGUAGES are comma-separated (default en,es).
 * Usage: LibraryExample URL PUB FILE.wav TEXT [LANGUAGES]
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    companion object {
        /** The functions that LuaCrashFixTester calls. */
        val CRASH_TEST_SCRIPT = """
            function testMethod(name, i) return name .. i end
            function testComplexArgs(...) return select("#", ...) end
            function quickTest(i) return i end
            function memTest(s) return #s end
            function longRunningMethod() return "done" end
            function stressTest(s) return s end
            """.trimIndent()

        @JvmStatic
        fun main(args: Array<String>) = Host.run(LibraryExample::class.java, args)
    }

    private fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private class Printer(private val name: String) : STTCallBack {
        var done = false
        override fun onComplete(data: TranslateResponse) {
            println("$name: ${if (data.partEnd || data.errorMessage != null) "final" else "heard"} " +
                (data.errorMessage ?: data.result ?: data.assessmentStr))
            if (data.result == null || data.partEnd || data.type != 5 || data.errorMessage != null) done = true
        }
    }

    @Test
    fun run() {
        val args = Host.args()
        val (url, pub, path, text) = args
        val languages = args.getOrElse(4) { "en,es" }.split(",")
        val wav = Device.Wav.read(File(path))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var ready = false
        MethodChannel(activity.flutterEngine.dart, "ht_translation").invokeMethod("luaSetup", mapOf("url" to url, "pub" to pub),
            object : MethodChannel.Result {
                override fun success(result: Any?) { ready = true }
                override fun error(code: String, message: String?, details: Any?) { ready = true }
                override fun notImplemented() {}
            })
        until { ready }
        val handler = runBlocking { TranslationApi.askConfig() }!!

        // L1: record from the microphone with STT
        Device.microphone(wav)
        var heard = ""
        val task = TranslationApi.startRecordWithSTT("en-US", { println("L1 recording started") }, { heard = it }, { println("L1 error $it") })
        until { heard.split(" ").size >= text.split(" ").size }
        var recorded: String? = null
        TranslationApi.stopRecordWithSTT(task) { result, voice -> recorded = "$result (recording ${voice?.let { File(it).length() }} bytes)" }
        until { recorded != null }
        println("L1 result: $recorded")

        // L2: the language of the text; L3: its translation into the languages
        runBlocking {
            println("L2 obtainLanguage: ${TranslationApi.obtainLanguage(text, "en")}, obtainLanguageType: ${TranslationApi.obtainLanguageType(text)}")
            println("L3 doTranslateWithLanguages: ${TranslationApi.doTranslateWithLanguages(text, languages.toMutableList())}")
        }

        // L4: voice test of the file
        var voiceTest: String? = null
        runBlocking { TranslationApi.doVoiceTestRecognizer(path, "en-US", text) { voiceTest = it } }
        until { voiceTest != null }
        println("L4 voice test: ${voiceTest!!.take(300)}…")

        // L5: live recognition: bytes, a stream, the microphone
        val sts = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")!!
        handler.refreshToken(sts.token, sts.region)
        handler.getSttEngine().registerSttLifeCycleCallback(object : STTLifeCycleCallback {
            override fun onSTTStart() = println("L5 live recognition started")
            override fun onSTTStop() = println("L5 live recognition stopped")
        })
        val live = wav.pcm + ByteArray(32000)
        val bytes = Printer("L5 bytes")
        handler.translate4Live("en-US", live, bytes)
        println("L5 hasToken: ${handler.hasToken()}")
        until { bytes.done }
        handler.stopStt4Live()
        val stream = Printer("L5 stream")
        handler.translate4Live("en-US", ByteArrayInputStream(live), stream)
        until { stream.done }
        Device.microphone(wav)
        val microphone = Printer("L5 microphone")
        handler.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, microphone)
        until { microphone.done }

        // L6: beta assessment of the file
        val beta = Printer("L6 assessment")
        handler.assessBeta(text, "en-US", FileInputStream(path), beta)
        until { beta.done }

        // L7: the audio caches, after a synthesis
        runBlocking { TranslationApi.doTextToSpeech(text, "en") }
        println("L7 obtainCurrentAudioPath: ${handler.obtainCurrentAudioPath()}")
        println("L7 obtainCacheAbsolutePath: ${handler.obtainCacheAbsolutePath()}")
        println("L7 obtainDirCacheSize: ${handler.obtainDirCacheSize()}")
        handler.clearCache()
        println("L7 obtainDirCacheSize after clearCache: ${handler.obtainDirCacheSize()}")

        // L8: word boundaries of the synthesis (Azure)
        println("L8 word boundaries: ${handler.getWordBoundaryCacheMap(text, "en")}")

        // L9: the engine's info, and a module of the app that a Lua function calls
        println("L9 luaVersion: ${handler.luaVersion}, obtainDelimiter: ${handler.obtainDelimiter()}")
        println("L9 engineConfig: ${handler.engineConfig}")
        println("L9 doDetectLanguage: ${handler.doDetectLanguage(text, "example")}")
        TranslateControl.registerModule("htmodule_example", LuaMethodHandler { arguments ->
            println("L9 module received: ${arguments.joinToString()}")
            LuaValue()
        })
        val bridge = LuaBridge.obtainInstance()!!
        bridge.executeScript("function example_call() htmodule_example([==[$text]==], #[==[$text]==]) end")
        handler.doExecutionFunction("example_call")

        // L10: the crash-fix tester on the engine's Lua bridge
        bridge.executeScript(CRASH_TEST_SCRIPT)
        // the stress test runs for its shortest time, a minute
        runBlocking {
            LuaCrashFixTester.runAllTests(bridge)
            LuaCrashFixTester.stressTest(bridge, 1)
        }
        ShadowLog.getLogsForTag("LuaCrashFixTester").forEach { println("L10 ${it.msg}") }
    }
}
