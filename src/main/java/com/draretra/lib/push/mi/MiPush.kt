/*
 * Provides the Xiaomi push backend, where the token arrives later through onTokenResult rather
 * than from registerPush. request registers with APP_ID and APP_KEY from the "xiaomi" config, then
 * either resumes at once with a cached pushResult or parks a lazy job in waitTask. onTokenResult
 * caches the token and starts that job, which resumes the request. unRegister clears the cache, so
 * the next request waits again.
 */
package com.draretra.lib.push.mi

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class MiPush : IPush(TYPE.toByte()) {

    companion object {
        const val TAG = "MiPush"
        const val TYPE = 5
    }

    var waitTask: Job? = null

    var pushResult: PushResult? = null

    override fun onTokenResult(result: PushResult) {
        LogUtils.i(TAG, "onTokenResult result:${result.token}")
        // A repeated identical token is ignored. A new token replaces the cache and either wakes a
        // pending request or, when none is pending, goes to pluginCallback.onNewToken.
        if (pushResult == null || !TextUtils.equals(pushResult?.token, result.token)) {
            pushResult = result
            waitTask?.start() ?: let {
                pluginCallback?.onNewToken(result)
            }
        }
    }

    override suspend fun request(context: Context) =
        suspendCancellableCoroutine<PushResult> { coroutine ->
            val config = PushManager.getInstance().getPushConfig("xiaomi")
            MiPushClient.registerPush(
                context,
                config?.optString("APP_ID"),
                config?.optString("APP_KEY")
            )

            if (pushResult != null) {
                LogUtils.i(TAG, "request resume result direct")
                coroutine.resume(pushResult!!)
            } else {
                // Lazy task, started by onTokenResult once a token arrives
                waitTask = GlobalScope.launch(Dispatchers.Default, start = CoroutineStart.LAZY) {
                    LogUtils.i(TAG, "request task start:${pushResult?.token}")
                    pushResult?.apply {
                        coroutine.resume(this)
                    }
                    // Clearing waitTask makes later tokens go to pluginCallback instead of
                    // targeting this finished job.
                    waitTask = null
                }
            }

        }

    override fun unRegister(context: Context) {
        pushResult = null
        MiPushClient.unregisterPush(context)
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): MutableMap<String, String> {
        // Reads the MiPushMessage stored under "key_message" and returns its extra map. It returns
        // an empty map when the bundle, message or extras are missing.
        val pushMessage: MiPushMessage? =
            bundle?.getSerializable("key_message") as MiPushMessage?
        return pushMessage?.extra ?: mutableMapOf()
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean = RomUtil.isMiui()

}
