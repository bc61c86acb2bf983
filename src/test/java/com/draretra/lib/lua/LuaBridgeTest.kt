/*
 * Robolectric test that initialises the bridge from LuaBridge.getInstance with an inline Lua
 * script and checks that Lua functions can call the htmodule_ native functions, that
 * LuaCallMethod.doTransliterate maps the returned table into a response, how executeMethod passes
 * arguments and returns results, and that onDestroy unbinds the modules.
 */
package com.draretra.lib.lua

import android.app.Application
import android.util.Base64
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LuaBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun luaFunctionsReachNativeModulesAndMapIntoResponses() {
        MMKV.initialize(app)
        val bridge = LuaBridge.getInstance(app)
        bridge.init(
            JSONObject(),
            """
            function do_transliterate(text, target)
              if text == "" then return {code = 3, message = "empty"} end
              return {code = 0, result = htmodule_base64_encode(text), src_lang = "en", dst_lang = target, engine = "test"}
            end
            function pair(a, b) return a .. "+" .. tostring(b) end
            function encode(s) local text, err = htmodule_urlencoder("encode", s) return text .. "," .. tostring(err) end
            """.trimIndent(),
            null,
            null
        )
        val context = bridge.obtainLuaContext()

        // A table with code 0 maps result, src_lang and dst_lang to result, srcLanguage and
        // targetLang, with no error message; the result is the Base64 of the text without line
        // wraps.
        val response = LuaCallMethod.doTransliterate(context, "hello", "ja")
        assertEquals(Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP), response.result)
        assertEquals("en", response.srcLanguage)
        assertEquals("ja", response.targetLang)
        assertNull(response.errorMessage)

        // Empty text takes the script's code 3 branch, whose message becomes errorMessage.
        val failed = LuaCallMethod.doTransliterate(context, "", "ja")
        assertEquals("empty", failed.errorMessage)

        // arguments reach Lua one by one, a null as nil
        assertEquals("a+nil", bridge.executeMethod("pair", "a", null).toString())
        // a module's two results: the value, then nil for no error
        assertEquals("a%20b,nil", bridge.executeMethod("encode", "a b").toString())

        // destroyed: no module is bound any more
        bridge.onDestroy()
        // tostring of an unbound global is "nil", so "nilnil" shows that both module functions are
        // gone after destroy, while executeScript and executeMethod still work.
        bridge.executeScript("function modules() return tostring(htmodule_base64_encode) .. tostring(htmodule_urlencoder) end")
        assertEquals("nilnil", bridge.executeMethod("modules").toString())
    }
}
