package com.draretra.lib.lua.core

import android.content.Context
import android.telephony.TelephonyManager
import com.draretra.lib.lua.utils.LuaNetworkUtils

/**
 * The app's identity for request headers and config; the network, operator and OS type have
 * defaults read from the device.
 */
interface AppInfoHandler {
    fun obtainAppName(): String

    fun obtainAppVersion(): String?

    fun obtainBuild(): String?

    fun obtainChannel(): String?

    fun obtainUserId(): Int

    fun obtainNetwork(context: Context): String? = LuaNetworkUtils.obtainNetworkType(context)

    fun obtainOperatorName(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    fun obtainOsType(): String? = "android"
}
