/*
 * Guesses whether a text is Chinese, Japanese or Korean by counting its letters per Unicode block.
 * getLanguageStyle walks the string by code point, counts Latin letters as other and sorts the
 * rest by block. For shared CJK ideographs it asks guessCJKNameStyle, which looks ahead for the
 * first kana, Hangul or Chinese-block letter. The largest count wins unless other letters
 * outnumber it, and parseLanForTxt turns that style into a Languages string, falling back to
 * AUTO_DETECT.
 */
package com.draretra.lib.lua.utils

import android.text.TextUtils
import android.util.Log

import com.draretra.lib.lua.entity.Languages

import java.lang.Character.UnicodeBlock
import java.lang.Character.charCount
import java.lang.Character.codePointAt
import java.lang.Character.isLetter

class LanguagesJudge {

    /**
     * getLanguageStyle returns only UNDEFINED, CHINESE, JAPANESE or KOREAN. CJK comes only from
     * guessCJKNameStyle and is then counted as other, and no method here returns WESTERN.
     */
    interface FullNameStyle {
        companion object {
            /** Undefined name style  */
            const val UNDEFINED: Int = 0

            /** Western name style  */
            const val WESTERN: Int = 1

            /** CJK name style  */
            const val CJK: Int = 2

            /** Chinese name style (CJK sub-style)  */
            const val CHINESE: Int = 3

            /** Japanese name style (CJK sub-style)  */
            const val JAPANESE: Int = 4

            /** Korean name style (CJK sub-style)  */
            const val KOREAN: Int = 5
        }
    }

    companion object {

        private const val TAG = "LanguagesJudge"

        fun parseLanForTxt(text: String?): String {
            var language: String = Languages.AUTO_DETECT.toString()
            // Null and empty text return AUTO_DETECT without scanning.
            if (TextUtils.isEmpty(text)) {
                Log.w(TAG, "parseLanForTxt text null")
                return language
            }
            // Any exception from the scan, such as the null assertion failing on a code point with
            // no Unicode block, is logged and leaves AUTO_DETECT. An UNDEFINED result likewise
            // keeps AUTO_DETECT.
            try {
                val languageStyle: Int = getLanguageStyle(text)
                when (languageStyle) {
                    FullNameStyle.CHINESE -> language = Languages.CHINESE_SIMPLIFIED.toString()
                    FullNameStyle.JAPANESE -> language = Languages.JAPANESE.toString()
                    FullNameStyle.KOREAN -> language = Languages.KOREAN.toString()
                }
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
            Log.i(TAG, "parseLanForTxt language=$language")
            return language
        }

        /**
         * Scans from startIndex to the end and returns the style of the first letter found in a
         * kana, Hangul or Chinese block, checked in that order. If no such letter follows, it
         * returns CJK.
         */
        private fun guessCJKNameStyle(name: String, startIndex: Int): Int {
            val strLen = name.length
            var offset = startIndex
            while (offset < strLen) {
                val codePoint = codePointAt(name, offset)
                if (isLetter(codePoint)) {
                    val unicodeBlock: UnicodeBlock? = Character.UnicodeBlock.of(codePoint)
                    if (isJapanesePhoneticUnicodeBlock(unicodeBlock!!)) return FullNameStyle.JAPANESE
                    if (isKoreanUnicodeBlock(unicodeBlock)) return FullNameStyle.KOREAN
                    if (isChineseUnicodeBlock(unicodeBlock)) return FullNameStyle.CHINESE
                }
                offset += charCount(codePoint)
            }
            return FullNameStyle.CJK
        }

        /**
         * #### 获取语言类型
         * @return 语言ID (FullNameStyle)
         */
        fun getLanguageStyle(name: String?): Int {
            if (name == null) return FullNameStyle.UNDEFINED
            var japanese = 0
            var korean = 0
            var chinese = 0
            var other = 0
            val strLen = name.length
            var offset = 0
            // Code points, not chars, drive the walk, so a surrogate pair such as an Extension B
            // ideograph advances offset by 2 and counts once. Non-letters are skipped.
            while (offset < strLen) {
                val codePoint = name.codePointAt(offset)
                if (Character.isLetter(codePoint)) {
                    val script = Character.UnicodeBlock.of(codePoint)
                    // Blocks are tested in this order, so a fullwidth Latin letter from
                    // HALFWIDTH_AND_FULLWIDTH_FORMS reaches the kana test first and counts as
                    // Japanese rather than other.
                    if (isLatinUnicodeBlock(script!!)) other++ else if (isCJKUnicodeBlock(script)) {
                        // An ideograph takes its style from what follows it. In 東京です, 東 sees 京
                        // next and counts as Chinese, 京 sees で and counts as Japanese, and the two
                        // kana add two more Japanese, giving Japanese 3 to Chinese 1. Each
                        // ideograph rescans the rest of the string.
                        when (guessCJKNameStyle(name, offset + charCount(codePoint))) {
                            FullNameStyle.CHINESE -> chinese++
                            FullNameStyle.JAPANESE -> japanese++
                            FullNameStyle.KOREAN -> korean++
                            else -> other++
                        }
                    } else if (isKoreanUnicodeBlock(script)) korean++ else if (isJapanesePhoneticUnicodeBlock(
                            script
                        )
                    ) japanese++ else if (isChineseUnicodeBlock(script)) chinese++ else other++
                }
                offset += charCount(codePoint)
            }
            // Korean wins ties with Japanese, and either of them wins ties with Chinese
            var max = FullNameStyle.KOREAN
            var maxCount = korean
            if (japanese > maxCount) max = FullNameStyle.JAPANESE.also {
                maxCount = japanese
            }
            if (chinese > maxCount) max = FullNameStyle.CHINESE.also {
                maxCount = chinese
            }
            // Other letters must strictly outnumber the winner. In 你好, 你 counts as Chinese while
            // 好, with nothing after it, counts as other, so the 1-to-1 tie keeps CHINESE. A lone 你
            // gives other 1 and UNDEFINED.
            if (maxCount < other) max = FullNameStyle.UNDEFINED
            return max
        }

        /**
         * Comparing with === works because each UnicodeBlock is a single shared constant.
         */
        private fun isLatinUnicodeBlock(script: UnicodeBlock): Boolean {
            return (script === UnicodeBlock.BASIC_LATIN
                    || script === UnicodeBlock.LATIN_1_SUPPLEMENT || script === UnicodeBlock.LATIN_EXTENDED_A
                    || script === UnicodeBlock.LATIN_EXTENDED_B || script === UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
                    )
        }

        private fun isCJKUnicodeBlock(script: UnicodeBlock): Boolean {
            return (script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || script === UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || script === UnicodeBlock.CJK_RADICALS_SUPPLEMENT
                    || script === UnicodeBlock.CJK_COMPATIBILITY
                    || script === UnicodeBlock.CJK_COMPATIBILITY_FORMS
                    || script === UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || script === UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
                    )
        }

        /**
         * Also covers GENERAL_PUNCTUATION and HALFWIDTH_AND_FULLWIDTH_FORMS, which
         * isCJKUnicodeBlock leaves out. Callers test the kana set first, so the shared fullwidth
         * block resolves to Japanese.
         */
        private fun isChineseUnicodeBlock(script: UnicodeBlock): Boolean {
            return (script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || script === UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || script === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || script === UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || script === UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || script === UnicodeBlock.GENERAL_PUNCTUATION)
        }

        private fun isJapanesePhoneticUnicodeBlock(script: UnicodeBlock): Boolean {
            return (script === Character.UnicodeBlock.KATAKANA || script === Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
                    || script === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || script === Character.UnicodeBlock.HIRAGANA)
        }

        /**
         * Only these three Hangul blocks count as Korean.
         */
        private fun isKoreanUnicodeBlock(script: Character.UnicodeBlock): Boolean {
            return (script === Character.UnicodeBlock.HANGUL_SYLLABLES || script === Character.UnicodeBlock.HANGUL_JAMO || script === Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
        }
    }
}
