/*
 * Tests the plug-in jobs that run on the engine and the server: setup, translation,
 * transliteration, synthesis, file recognition, and the reports and tracks sent back to Dart. Each
 * reply map becomes a JSONObject. A successful reply carries code 0, its data and a track whose
 * service_engine names the path taken, such as tone for synthesis and recognition here.
 */
package app.speech

import com.draretra.lib.lua.core.EngineConfigHelper
import examples.Device
import com.draretra.lib.lua.core.TranslationApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The plug-in's jobs that run on the engine and the server (Lua path). */
@RunWith(RobolectricTestRunner::class)
class PluginServerTest {
    private val dart = DartSide.started()

    private fun json(reply: Any?) = JSONObject(reply as Map<*, *>)

    @Test
    fun luaSetupDownloadsAndStartsTheEngine() {
        // The handler is valid once luaSetup has fetched the config and started the engine.
        val handler = runBlocking { TranslationApi.askConfig() }!!
        assertTrue(handler.isValid())
        // the config is kept for the next start
        assertTrue(EngineConfigHelper.obtainCacheFile(dart.controller.get()).exists())
    }

    @Test
    fun translateGivesTextLanguagesAndTrack() {
        val reply = json(dart.call("translate", mapOf("text" to "good morning", "targetLang" to "es")))
        assertEquals(0, reply.getInt("code"))
        val data = reply.getJSONObject("data")
        assertEquals("bueno mañana", data.getString("target"))
        assertEquals("en", data.getString("src_lang"))
        assertEquals("es", data.getString("target_lang"))
        assertTrue(reply.has("track"))

        // A missing text gives error -2 before anything reaches the engine.
        assertEquals("error -2", dart.call("translate", mapOf("targetLang" to "es")))
        // An unsupported target language still returns a reply map, with code 2001 and a message,
        // rather than an error string.
        val failed = json(dart.call("translate", mapOf("text" to "good", "targetLang" to "xx")))
        assertEquals(2001, failed.getInt("code"))
        assertEquals("unsupported target language: xx", failed.getString("message"))
    }

    @Test
    fun transliterateGivesLatin() {
        val data = json(dart.call("transliterate", mapOf("text" to "こんにちは"))).getJSONObject("data")
        assertEquals("kon'nichiha", data.getString("yinyi"))
        assertEquals("ja", data.getString("src_lang"))
    }

    @Test
    fun ttsWritesAWavAndMergesSegmentsOfLongTexts() {
        fun audio(text: String): File {
            val reply = json(dart.call("tts", mapOf("text" to text, "targetLang" to "en")))
            assertEquals(reply.toString(), 0, reply.getInt("code"))
            assertEquals("tone", reply.getJSONObject("track").getString("service_engine"))
            return File(reply.getJSONObject("data").getString("audio"))
        }
        val short = audio("hello big world")
        assertEquals("RIFF", String(short.readBytes(), 0, 4))
        val long = audio("hello big world. ".repeat(7))
        assertEquals("RIFF", String(long.readBytes(), 0, 4))
        // Seven repeats of the sentence are merged into one WAV, which must be more than five
        // times the size of the single sentence.
        assertTrue(long.length() > 5 * short.length())
    }

    @Test
    fun ttsOfAnAudioThatCannotBeFetchedIsAnError() {
        val gone = DartSide.server()
        // Setup with a server that is then stopped, so the synthesised audio cannot be downloaded.
        assertEquals(true, dart.setUp(gone))
        gone.stop()
        val response = runBlocking { TranslationApi.askConfig()!!.doTextToSpeech("so long", "en", false) }!!
        assertEquals(null, response.url)
        // The failed download leaves url null and an errorMessage starting with "download
        // failure".
        assertTrue(response.toString(), response.errorMessage!!.startsWith("download failure"))
    }

    @Test
    fun sttRecognisesAnAudioFileThroughTheEngine() {
        val file = File(dart.controller.get().cacheDir, "hello.wav")
        file.writeBytes(DartSide.speech("hello big world"))
        Device.audioFile(file.path)
        // The language is given here as en_US, along with a duration of 2.
        val reply = json(dart.call("stt", mapOf("audioPath" to file.path, "targetLang" to "en_US", "duration" to 2)))
        assertEquals(reply.toString(), "lalala lala lalala", reply.getJSONObject("data").getString("text"))
        assertEquals("tone", reply.getJSONObject("track").getString("service_engine"))
        // A missing audioPath gives error -3, and a missing targetLang gives error -4.
        assertEquals("error -3", dart.call("stt", mapOf("targetLang" to "en")))
        assertEquals("error -4", dart.call("stt", mapOf("audioPath" to file.path)))
    }

    @Test
    fun reportsAndTracksReachDart() {
        dart.call("translate", mapOf("text" to "cat", "targetLang" to "fr"))
        // Reports reach Dart asynchronously after the reply, so the test waits for them.
        assertTrue(dart.until { dart.platformCalls.any { it.method == "handlerLog" } })
        val report = dart.platformCalls.first { it.method == "handlerLog" }
        assertEquals("translate", report.argument<String>("type"))
        assertEquals("do_translate", report.argument<String>("lua_method"))
        assertTrue(dart.until { dart.platformCalls.any { it.method == "handlerDataTrack" } })
        val track = dart.platformCalls.first { it.method == "handlerDataTrack" }.arguments as Map<*, *>
        // The translation's track names glossary as its service engine.
        assertEquals("glossary", track["service_engine"])
        // the logger given in luaSetup
        assertTrue(dart.until { dart.platformCalls.any { it.method == "handleLocalLog" } })
    }
}
