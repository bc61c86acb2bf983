/*
 * Detects the language of a text, first with a local check and then, if needed, with a translation
 * request. Also builds the JSON result envelope.
 */
package com.draretra.lib.lua.core

import kotlinx.coroutines.Dispatchers
import android.text.TextUtils
import android.util.Log
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.utils.LanguagesJudge
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LuaCoreUtils {

    private const val TRANSLITERATE_LENGTH = 60

    private const val TAG = "LuaLanguageUtils"

    /**
     * 获取输入的文本类型
     */
    suspend fun obtainLanguageType(text: String, handler: TranslateHandler): String {

        if (TextUtils.isEmpty(text)) {
            return ""
        }

        if (TextUtils.isEmpty(text)) {
            return ""
        }
        // Any result other than "auto" means the local check recognised the language, so no
        // network call is made.
        val lan = LanguagesJudge.parseLanForTxt(text)
        if (!TextUtils.equals(lan, "auto")) {
            return lan
        }

        // Only the first 60 characters are sent; a 200-character text is cut to 60.
        val businessTransliterate = if (text.length > TRANSLITERATE_LENGTH) text.substring(
            0,
            TRANSLITERATE_LENGTH
        ) else text

        // Runs on the IO dispatcher; a null response or any exception yields "auto" instead of
        // failing.
        return withContext(Dispatchers.IO) {
            try {
                val response = handler.doTranslate(businessTransliterate, "auto", "en", -1L)
                Log.i(TAG, "obtainLanguageType() response:$response")
                response?.srcLanguage ?: "auto"
            } catch (e: Exception) {
                Log.e(TAG, "", e)
                "auto"
            }
        }
    }

    /**
     * The callback fills the data object before it is attached under "data"; code is always 0.
     */
    fun obtainResultJson(onJSONCallback: (json: JSONObject) -> Unit): JSONObject {
        val json = JSONObject()
        json.put("code", 0)
        val jsonData = JSONObject()
        onJSONCallback(jsonData)
        json.put("data", jsonData)
        return json
    }
}
