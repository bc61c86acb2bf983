/*
 * Receives pronunciation assessment results, builds a JSON string from the assessment text plus a
 * tracking entry, and hands it to the caller's callback. When a token renewal is requested, it
 * fetches a fresh key and region instead.
 */
package com.draretra.lib.lua.core

import android.util.Log
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil

/**
 * 发音评测时候的回调
 */
class VoiceTestRecognizerCallBack(private val start: Long, private val serviceScenario: String, private val callback: (String) -> (Unit)) :
    STTCallBack {
    override fun onComplete(result: TranslateResponse) {
        // Whole seconds since start, truncated, so 2900 ms gives 2.
        val duration = (System.currentTimeMillis() - start) / 1000
        val json = LuaCoreUtils.obtainResultJson(VoiceTestRecognizerJson(result))
        // Success is recorded only when code is 0, and the engine falls back to "bing_app" when it
        // is null.
        json.put(
            "track",
            TransUtil.createTrackFromResponse(
                result.engine ?: "bing_app",
                TrackConstants.ServiceProviderUsageServiceName.STT,
                TrackConstants.ServiceProviderUsageServiceChargeType.Duration,
                serviceScenario,
                "", result.code == 0,
                result.code,
                duration.toInt()
            )
        )
        callback(json.toString())
    }

    override fun onRenewToken(): TransAzureConfig {
        val stsKey = EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
        Log.i("TranslationApi", "doVoiceTestRecognizer onRenewToken:$stsKey")
        return TransAzureConfig().apply {
            // A missing key or region becomes an empty string rather than null.
            key = stsKey?.token ?: ""
            region = stsKey?.region.orEmpty()
        }
    }
}
