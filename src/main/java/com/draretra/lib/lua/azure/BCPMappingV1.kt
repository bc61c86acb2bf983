/*
 * Turns short language codes into BCP-47 tags through a fixed in-memory table, and separately
 * serves a language list parsed from the bcp_47.json asset. The asset list is read once, lazily,
 * through the app object from TranslateControl. getBCPMap returns null while that app is unset, so
 * the load is never tried too early. getBcpSparse builds a new SparseArray keyed by langCode from
 * that list on each call.
 */
package com.draretra.lib.lua.azure

import android.util.SparseArray
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import java.io.BufferedReader
import java.io.InputStreamReader

object BCPMappingV1 {
    // Language code -> BCP-47 tag
    private val bcpFullMap = mapOf(
            "ar" to "ar-EG",
            "bg" to "bg-BG",
            "ca" to "ca-ES",
            "zh-CN" to "zh-CN",
            "zh-HK" to "zh-HK",
            "zh-TW" to "zh-TW",
            "hr" to "hr-HR",
            "cs" to "cs-CZ",
            "da" to "da-DK",
            "en" to "en-US",
            "et" to "et-EE",
            "tl" to "fil-PH",
            "fil" to "fil-PH",
            "fi" to "fi-FI",
            "fr" to "fr-FR",
            "de" to "de-DE",
            "el" to "el-GR",
            "gu" to "gu-IN",
            "he" to "he-IL",
            "iw" to "he-IL",
            "hi" to "hi-IN",
            "nl" to "nl-NL",
            "hu" to "hu-HU",
            "id" to "id-ID",
            "ga" to "ga-IE",
            "it" to "it-IT",
            "ja" to "ja-JP",
            "ko" to "ko-KR",
            "lv" to "lv-LV",
            "ms" to "ms-MY",
            "mt" to "mt-MT",
            "mr" to "mr-IN",
            "no" to "nb-NO",
            "fa" to "fa-IR",
            "pl" to "pl-PL",
            "pt" to "pt-BR",
            "ro" to "ro-RO",
            "ru" to "ru-RU",
            "sk" to "sk-SK",
            "sl" to "sl-SI",
            "es" to "es-ES",
            "lt" to "lt-LT",
            "sv" to "sv-SE",
            "ta" to "ta-IN",
            "th" to "th-TH",
            "tr" to "tr-TR",
            "sw" to "sw-KE",
            "vi" to "vi-VN",
            "te" to "te-IN",
            "kn" to "kn-IN",
            "af" to "af-ZA",
            "am" to "am-ET",
            "my" to "my-MM",
            "is" to "is-IS",
            "jv" to "jv-ID",
            "km" to "km-KH",
            "lo" to "lo-LA",
            "mk" to "mk-MK",
            "sr" to "sr-RS",
            "si" to "si-LK",
            "uk" to "uk-UA",
            "uz" to "uz-UZ",
            "zu" to "zu-ZA",
    )

    /**
     * Lookup is exact and case-sensitive, so "zh-cn" misses and returns null, as does any code not
     * in the table.
     */
    fun getBCPCode(languageCode: String): String? {
        return bcpFullMap[languageCode]
    }

    /**
     * A shared tag appears once per key, so "fil-PH" is listed twice; order follows the table,
     * since mapOf keeps insertion order.
     */
    fun getBCPList(): List<String> {
        return bcpFullMap.values.toList()
    }

    // Loaded from the bcp_47.json asset on first use
    private val languageList: List<BcpLanguageBean> by lazy {
        TranslateControl.getApp()!!.resources.assets.run {
            val sb = StringBuilder()
            // Lines are joined with their line breaks removed, which JSON allows because they only
            // separate tokens.
            BufferedReader(InputStreamReader(open("bcp_47.json"))).use { brl ->
                for (s in brl.lineSequence()) {
                    sb.append(s)
                }
            }
            val json = sb.toString()
            val list = Gson().fromJson<List<BcpLanguageBean>>(json, object : TypeToken<List<BcpLanguageBean>>() {}.type)
            list
        }
    }

    fun getBCPMap(): List<BcpLanguageBean>? {
        Logger.i("BCPMappingV1", "getBCPMap: TranslateControl.getApp() = ${TranslateControl.getApp()}")
        // This check keeps the lazy block from reaching its !! while the app is unset; after one
        // load the list stays cached.
        return if (TranslateControl.getApp() == null) {
            null
        } else {
            languageList
        }
    }

    /**
     * If two entries share a langCode, the later one overwrites the earlier one.
     */
    fun getBcpSparse(): SparseArray<BcpLanguageBean> = SparseArray<BcpLanguageBean>().also {
        getBCPMap()?.forEach { b ->
            it.put(b.langCode, b)
        }
    }

}
