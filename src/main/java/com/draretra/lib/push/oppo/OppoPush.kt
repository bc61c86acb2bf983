/*
 * Registers with Heytap push by suspending the caller until OppoPushRequestCallback resumes it,
 * reading keys from the "oppo" push config. It also copies bundle extras into a string map,
 * reports support through the Heytap SDK check, and unregisters through the same SDK.
 */
package com.draretra.lib.push.oppo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.heytap.msp.push.HeytapPushManager

import kotlinx.coroutines.suspendCancellableCoroutine

class OppoPush : IPush(TYPE.toByte()) {
    companion object {
        /**
         * OppoPushRequestCallback writes a literal 4 into every PushResult it builds, so that
         * value and this constant must change together.
         */
        const val TYPE = 4
        const val TAG = "OppoPush"
    }

    override suspend fun request(context: Context): Any? {
        return suspendCancellableCoroutine { continuation ->
            val pushConfig = PushManager.getInstance().getPushConfig("oppo")
            // If there is no "oppo" config, both keys reach register as null.
            HeytapPushManager.register(
                context,
                pushConfig?.optString("APP_KEY"),
                pushConfig?.optString("APP_SECRET"),
                OppoPushRequestCallback(continuation)
            )
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val data = mutableMapOf<String, String>()
        bundle?.let { extras ->
            for (key in extras.keySet()) {
                // The string template turns a null extra into the text "null" and other values
                // into their toString.
                data[key] = "${extras.get(key)}"
            }
        }
        return data
    }

    override fun guessConditional(context: Context, areaCode: String?) =
        HeytapPushManager.isSupportPush(context)

    override fun unRegister(context: Context) {
        HeytapPushManager.unRegister()
    }
}
