/*
 * Sorts the active network into a small code: Wi-Fi first, then the cellular generation from
 * TelephonyManager's data network type.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/**
 * The device's network type: 0 2G, 1 3G, 2 4G, 3 WIFI, 4 5G, -1 none or unknown.
 */
object NetworkTypeUtils {
    fun getNetworkType(context: Context): Int {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives -1.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return -1
        // Wi-Fi wins even when cellular is also one of the transports.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 3
        }
        // Any transport that is neither Wi-Fi nor cellular, such as Ethernet, gives -1.
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return -1
        }
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val type = try {
            telephony.dataNetworkType
        } catch (e: SecurityException) {
            // reading it needs the phone-state permission
            return -1
        }
        // The listed 2G types give 0, LTE gives 2 and NR gives 4. Every other type except UNKNOWN,
        // for example UMTS or HSPA, counts as 3G (1).
        return when (type) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> 0
            TelephonyManager.NETWORK_TYPE_LTE -> 2
            TelephonyManager.NETWORK_TYPE_NR -> 4
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> -1
            else -> 1
        }
    }
}
