/*
 * Writes the input text, the caller's language and the response's result as "yinyi" into a JSON
 * object, never consulting the response's own language.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TransliterationJson(
    private val text: String,
    private val language: String,
    private val response: TranslateResponse,
) : (org.json.JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", text)
        data.put("src_lang", language)
        data.put("yinyi", response.result)
    }
}
