/*
 * Writes the input text, the response's audio url and a source language into a JSON object,
 * preferring the response's language over the one the caller passed.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TextToSpeechJson(private val text: String, private val response: TranslateResponse, private val language: String?) :
    (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text",text)
        data.put("src_lang", response.srcLanguage ?: language)
        data.put("audio",response.url)
    }
}
