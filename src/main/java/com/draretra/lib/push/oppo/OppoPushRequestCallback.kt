/*
 * Bridges Heytap's registration callback to the coroutine suspended in OppoPush.request; only
 * onRegister acts, and every other callback is empty.
 */
package com.draretra.lib.push.oppo

import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.heytap.msp.push.callback.ICallBackResultService

import kotlinx.coroutines.CancellableContinuation

internal class OppoPushRequestCallback(private val continuation: CancellableContinuation<Any?>) :
    ICallBackResultService {
    override fun onRegister(responseCode: Int, registerId: String?) {
        LogUtils.i("OppoPush", "request onRegister isActive = ${continuation.isActive}")
        // Returns without resuming once the waiting coroutine was cancelled or already completed.
        if (continuation.isActive.not()) {
            return
        }
        // Code 0 counts as success and passes registerId on; any other code is still wrapped in
        // Result.success, with the code and a null id, so a failed registration never throws into
        // the caller.
        if (responseCode == 0) {
            continuation.resumeWith(Result.success(PushResult(responseCode, null, 4, registerId)))
        } else {
            continuation.resumeWith(Result.success(PushResult(responseCode, null, 4, null)))
        }
    }

    override fun onUnRegister(responseCode: Int) {
    }

    override fun onGetPushStatus(responseCode: Int, status: Int) {
    }

    override fun onGetNotificationStatus(responseCode: Int, status: Int) {
    }

    override fun onSetPushTime(responseCode: Int, pushTime: String?) {
    }

    override fun onError(errorCode: Int, message: String?) {
    }
}
