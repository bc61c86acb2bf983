/*
 * Holds optional, mutable string settings for each Lua task: speech-to-text, text-to-speech,
 * translate, transliterate and language detection.
 */
package com.draretra.lib.lua.entity

data class TransTargetTranslate(
    var speech_to_text: String? = null,
    var text_to_speech: String? = null,
    var translate: String? = null,
    var transliterate: String? = null,
    var detect_lang: String? = null
) {
    /**
     * Replaces the generated data-class string and prints detect_lang before transliterate.
     */
    override fun toString(): String {
        return "TransTargetTranslate(speech_to_text=$speech_to_text, text_to_speech=$text_to_speech, translate=$translate, detect_lang=$detect_lang, transliterate=$transliterate)"
    }
}
