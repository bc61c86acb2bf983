/*
 * Starts vivo push two ways at once: PushClient's turnOnPush, whose listener resumes the suspended
 * request, and VUpsManager's turn-on and token registration, whose callbacks only log. Keys come
 * from the "vivo" push config, bundle extras become a string map, support depends on
 * RomUtil.isVivo, and unRegister switches both paths off.
 */
package com.draretra.lib.push.vivo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.RomUtil
import com.vivo.push.PushClient
import com.vivo.push.ups.VUpsManager

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 *@Description vivo推送
 */
class VivoPush : IPush(TYPE.toByte()) {
    companion object {
        const val TYPE = 3
        const val TAG = "VivoPush"
    }

    override suspend fun request(context: Context): Any? {
        return suspendCancellableCoroutine { continuation ->
            PushClient.getInstance(context).initialize()
            // Only this listener resumes the continuation, so request returns the PushClient
            // outcome and not the VUpsManager one.
            PushClient.getInstance(context).turnOnPush(VivoPushRequestListener(context, continuation))
            VUpsManager.getInstance().turnOnPush(context, VivoPushRequestUpsCallback)
            val pushConfig = PushManager.getInstance().getPushConfig("vivo")
            // If there is no "vivo" config, all three keys are passed as null.
            VUpsManager.getInstance().registerToken(
                context,
                pushConfig?.optString("APP_ID"),
                pushConfig?.optString("APP_KEY"),
                pushConfig?.optString("APP_SECRET"),
                VivoPushRequestRegisterCallback
            )
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val data = mutableMapOf<String, String>()
        bundle?.let { extras ->
            for (key in extras.keySet()) {
                data[key] = "${extras.get(key)}"
            }
        }
        return data
    }

    override fun guessConditional(context: Context, areaCode: String?) = RomUtil.isVivo()

    override fun unRegister(context: Context) {
        // Both turn-off callbacks are empty, so unRegister neither waits for nor reports the
        // outcome.
        PushClient.getInstance(context).turnOffPush {

        }
        VUpsManager.getInstance().unRegisterToken(context) {

        }
    }
}
