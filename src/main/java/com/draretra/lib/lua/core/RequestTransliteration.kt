package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

fun requestTransliteration(
    handler: TranslateHandler,
    text: String,
    language: String,
): Any? {
    // Delegates to the handler; its result is returned as is.
    return handler.doTransliterate(text, language)
}
