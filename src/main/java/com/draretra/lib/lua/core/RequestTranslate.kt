/*
 * Forwards every argument of a translation request to the handler's doTranslate and returns its
 * nullable response unchanged.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse

fun requestTranslate(handler: TranslateHandler, text: String, source: String, targetLanguage: String, transTs: Long, needTryTransliteration: Boolean): TranslateResponse? {
    return handler.doTranslate(text, source, targetLanguage, transTs, needTryTransliteration)
}
