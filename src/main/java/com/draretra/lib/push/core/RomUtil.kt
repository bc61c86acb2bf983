/*
 * Each check matches Build.MANUFACTURER or Build.BRAND against brand names, ignoring case. Failing
 * that, it treats any non-empty vendor system property as a match.
 */
package com.draretra.lib.push.core

import android.os.Build

/**
 * Which vendor's system the device runs, from its Build fields and the vendor's system property.
 */
object RomUtil {

    fun isEmui(): Boolean = isBrand("huawei", "honor") || !prop("ro.build.version.emui").isNullOrEmpty()

    fun isMiui(): Boolean = isBrand("xiaomi", "redmi") || !prop("ro.miui.ui.version.name").isNullOrEmpty()

    fun isVivo(): Boolean = isBrand("vivo") || !prop("ro.vivo.os.version").isNullOrEmpty()

    private fun isBrand(vararg brands: String): Boolean =
        brands.any { it.equals(Build.MANUFACTURER, true) || it.equals(Build.BRAND, true) }

    /**
     * android.os.SystemProperties is reached by reflection. Any failure gives null, which the
     * checks count as no property.
     */
    private fun prop(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }
}
