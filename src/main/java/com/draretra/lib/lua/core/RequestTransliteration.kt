/*
 * Passes text and language to the handler's doTransliterate and returns its nullable response as
 * it is.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse

fun requestTransliteration(
    handler: TranslateHandler,
    text: String,
    language: String,
): TranslateResponse? {
    return handler.doTransliterate(text, language)
}
