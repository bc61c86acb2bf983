/*
 * Resumes VivoPush.request with a PushResult of type 3 when PushClient reports a state change.
 */
package com.draretra.lib.push.vivo

import android.content.Context

import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient

import kotlinx.coroutines.CancellableContinuation

internal class VivoPushRequestListener(
    private val context: Context,
    private val continuation: CancellableContinuation<Any?>
) :
    IPushActionListener {
    override fun onStateChanged(state: Int) {
        // State 0 counts as success, and the token is read from PushClient's regId at that moment;
        // any other state is returned as the code with a null token, still wrapped in
        // Result.success.
        if (state == 0) {
            val regId = PushClient.getInstance(context).regId
            LogUtils.i("VivoPush", "request turnOnPushSuccess token:$regId")
            continuation.resumeWith(Result.success(PushResult(0, null, 3, regId)))
        } else {
            // 根据返回码进行错误处理
            LogUtils.i("VivoPush", "request turnOnPushFailure")
            continuation.resumeWith(Result.success(PushResult(state, null, 3, null)))
        }
    }
}
