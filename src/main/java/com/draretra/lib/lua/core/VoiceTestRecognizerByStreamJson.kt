/*
 * Puts the response's assessmentStr into the given JSON object under "text", acting as a function
 * over that object.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class VoiceTestRecognizerByStreamJson(private val result: TranslateResponse) : (JSONObject) -> Unit{
    override fun invoke(data: JSONObject) {
        data.put("text", result.assessmentStr)
    }
}
