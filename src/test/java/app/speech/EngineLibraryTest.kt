/*
 * Robolectric tests that call the engine library directly. A DartSide is set up against the test
 * server first, then the handler comes from TranslationApi.askConfig(). The tests check language
 * detection, translation result codes, audio caches, engine info and calls between Lua and app
 * modules.
 */
package app.speech

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.core.TranslationApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Engine library calls that the plug-in doesn't make, on an engine set up by luaSetup. */
@RunWith(RobolectricTestRunner::class)
class EngineLibraryTest {
    /**
     * Declared before handler so that askConfig runs on an engine that luaSetup has already
     * configured.
     */
    private val dart = DartSide.started()
    /**
     * askConfig suspends, so runBlocking waits for it. The !! fails construction of the test when
     * no handler comes back.
     */
    private val handler = runBlocking { TranslationApi.askConfig() }!!

    @Test
    fun languagesOfTexts() = runBlocking {
        assertEquals("ja", TranslationApi.obtainLanguage("こんにちは", "test"))
        assertEquals("ko", TranslationApi.obtainLanguageType("안녕하세요"))
        assertEquals("es", TranslationApi.obtainLanguageType("hola amigo"))
    }

    @Test
    fun translateWithLanguagesSkipsTheSource() = runBlocking {
        // With the source language en in the list, the reply holds the German target.
        val reply = JSONObject(TranslationApi.doTranslateWithLanguages("good dog", mutableListOf("en", "de")))
        assertEquals("gut hund", reply.getJSONObject("data").getString("target"))
        // An empty language list gives code -1, and a list holding only the source language gives
        // -2.
        assertEquals(-1, JSONObject(TranslationApi.doTranslateWithLanguages("dog", mutableListOf())).getInt("code"))
        assertEquals(-2, JSONObject(TranslationApi.doTranslateWithLanguages("dog", mutableListOf("en"))).getInt("code"))
    }

    @Test
    fun cachesOfAudio() = runBlocking {
        // The path of the newly spoken audio is also the handler's current audio path.
        val audio = JSONObject(TranslationApi.doTextToSpeech("hello world", "en")).getJSONObject("data").getString("audio")
        assertEquals(audio, handler.obtainCurrentAudioPath())
        assertTrue(handler.obtainDirCacheSize() > 0f)
        // Clearing removes the audio file and brings the measured cache size to 0.
        handler.clearCache()
        assertTrue(!File(audio).exists())
        assertEquals(0f, handler.obtainDirCacheSize())
        // the cleared caches take new audio
        val again = JSONObject(TranslationApi.doTextToSpeech("hello world", "en")).getJSONObject("data").getString("audio")
        assertTrue(File(again).exists())
    }

    @Test
    fun engineInfoAndCalls() {
        assertEquals("1.0.0", handler.luaVersion)
        assertEquals("|", handler.obtainDelimiter())
        assertTrue(handler.engineConfig, handler.engineConfig.contains("glossary"))
        assertEquals("ja", handler.doDetectLanguage("すし", "test"))
        // a module registered by the app is a Lua function that the engine's functions may call
        var called: String? = null
        // The handler receives Lua's arguments, so it[0] is the string that probe passes in.
        TranslateControl.registerModule("htmodule_probe", LuaMethodHandler { called = it[0].toString(); LuaValue() })
        LuaBridge.obtainInstance()!!.executeScript("function probe() htmodule_probe('from lua') end")
        // Runs probe inside the engine. It calls htmodule_probe, which sets called.
        handler.doExecutionFunction("probe")
        assertEquals("from lua", called)
    }
}
