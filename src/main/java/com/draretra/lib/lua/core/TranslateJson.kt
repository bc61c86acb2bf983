/*
 * Fills a JSON object with a translation result: the input text, the translated text, "yinyi"
 * taken from transLimit, and both languages, where a language from the response always wins over
 * the one the caller passed.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TranslateJson(
    private val text: String,
    private val response: TranslateResponse,
    private val source: String,
    private val targetLanguage: String
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", this.text)
        data.put("src_lang", response.srcLanguage ?: source)
        data.put("target", response.result)
        data.put("target_lang", response.targetLang ?: targetLanguage)
        data.put("yinyi", response.transLimit)
    }
}
