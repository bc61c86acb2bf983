/*
 * Normalises a given language code, or detects one from the text when none is given, then asks the
 * handler for speech.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse

suspend fun requestTextToSpeech(language: String?, text: String, handler: TranslateHandler, voiceName: String?, rate: Double, engine: String): TranslateResponse? {
    var language = language
    language = if (language != null && language.isNotEmpty()) {
        //统一语种代码
        if (language.equals("JP",true)) {
            "ja"
        } else if (language.equals("KR",true)) {
            "ko"
        } else if (language=="zh" || language=="zh-cn") {
            "zh-CN"
        } else {
            language
        }
    } else {
        LuaCoreUtils.obtainLanguageType(text, handler)
    }
    // Texts of 100 characters or more are sent as SSML, while a 99-character text is not.
    val useSSML = text.length >= 100
    return handler.doTextToSpeech(text, language, useSSML, voiceName, rate, engine)
}
