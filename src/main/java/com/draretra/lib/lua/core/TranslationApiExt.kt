/*
 * Top-level suspend wrappers that forward language detection and translation to TranslationApi;
 * translateTo passes null as the middle argument.
 */
package com.draretra.lib.lua.core

suspend fun obtainLanguage(content: String, callerLanguage: String): Any? {
    return TranslationApi.obtainLanguage(content, callerLanguage)
}

suspend fun translateTo(content: String, language: String): Any? {
    return TranslationApi.doTranslate(content, null, language)
}
