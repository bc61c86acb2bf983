/*
 * Writes the response's result into the given JSON object under "text", acting as a function over
 * that object.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class SpeakToTextJson(private val response: TranslateResponse) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text",response.result)
    }

}
