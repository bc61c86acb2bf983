/*
 * Builds a new header map on every call with tracing and app-identity values.
 */
package com.draretra.lib.lua.core

import java.util.UUID

internal object CommonHeaders {
    fun obtainHeaders(): Map<String, String?> {
        // A new UUID per call, with dashes removed, gives a 32-character hex trace id; the span id
        // and sampled flag are fixed.
        val traceStr = UUID.randomUUID().toString()
        return mapOf(
            "X-B3-Traceid" to traceStr.replace("-",""),
            "X-B3-Spanid" to "0000000000000001",
            "X-B3-Sampled" to "1",
            "X-Translate-Uid" to EngineSDK.obtainAppInfoHandler().obtainUserId().toString(),
            "X-Translate-Version" to EngineSDK.obtainAppInfoHandler().obtainAppVersion(),
            "X-Translate-Os" to "android",
            "X-Translate-Build" to EngineSDK.obtainAppInfoHandler().obtainBuild(),
            "X-Translate-Channel" to (EngineSDK.obtainAppInfoHandler().obtainChannel() ?: "")
        )
    }
}
