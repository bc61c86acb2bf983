/*
 * Holds one language entry parsed by Gson from bcp_47.json; @Keep stops field renaming that would
 * break key matching.
 */
package com.draretra.lib.lua.azure

import androidx.annotation.Keep

@Keep
data class BcpLanguageBean(
    val langCode: Int,
    val langShortName: String?,
    val langFullName: String?,
    val localFullName: String?,
    val countryShortName: String?,
    val countryFullName: String?,
    val bcp_47: String?
) {
    var firstChar: String? = null
}
