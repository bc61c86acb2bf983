/*
 * Turns the integer network type reported by NetworkTypeUtils into a short label for the current
 * connection.
 */
package com.draretra.lib.lua.utils

import network.NetworkTypeUtils

import android.content.Context

object LuaNetworkUtils {

    // Maps the numeric network type code to its display name
    fun obtainNetworkType(context: Context): String {
        return when (NetworkTypeUtils.getNetworkType(context)) {
            0 -> {
                "2G"
            }

            1 -> {
                "3G"
            }

            2 -> {
                "4G"
            }

            // Code 4 maps to 5G and code 3 to WIFI. Any other value, including a negative one,
            // yields UNKNOWN.
            4 -> {
                "5G"
            }

            3 -> {
                "WIFI"
            }

            else -> {
                "UNKNOWN"
            }
        }
    }
}
