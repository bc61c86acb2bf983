/*
 * Provides the Huawei push backend. request fetches a token synchronously from HmsInstanceId,
 * using APP_ID from PushManager's "huawei" config, and completes the coroutine with either the
 * token or the ApiException's status code and message. guessConditional selects this backend on
 * EMUI devices, and inflatePushDataFromBundle flattens bundle data to strings.
 */
package com.draretra.lib.push.hw

import android.content.Context
import android.os.Bundle
import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class HWPush : IPush(TYPE.toByte()) {

    companion object {
        const val TAG = "HWPush"
        const val TYPE: Int = 6
    }

    /**
     * The coroutine is resumed inside the block on the calling thread, and only ApiException is
     * caught here.
     */
    override suspend fun request(context: Context) = suspendCancellableCoroutine<PushResult> {
        try {
            val config = PushManager.getInstance().getPushConfig("huawei")
            LogUtils.i(TAG, "get token config:$config")
            // When there is no "huawei" config, config?.optString yields null, and null is passed
            // as the app id.
            val token = HmsInstanceId.getInstance(context)
                .getToken(config?.optString("APP_ID"), "HCM")
            LogUtils.i(TAG, "get token:$token")
            it.resume(PushResult(0, null, TYPE, token))
        } catch (e: ApiException) {
            LogUtils.e(TAG, "get token failed", e)
            it.resume(
                PushResult(e.statusCode, e.message, TYPE, null)
            )
        }

    }

    override fun unRegister(context: Context) {

    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        bundle?.let { b ->
            b.keySet().forEach {
                val data = b.get(it)
                // Each value goes through a string template, so a null value is stored as the text
                // "null".
                map[it] = "$data"
            }
        }
        return map
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean = RomUtil.isEmui()
}
