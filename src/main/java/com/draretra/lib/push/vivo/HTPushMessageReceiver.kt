/*
 * vivo receiver whose only work is forwarding each received registration id to PushManager as a
 * PushResult of type 3, the same value as VivoPush.TYPE; notification clicks are ignored.
 */
package com.draretra.lib.push.vivo

import android.content.Context

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 *@Description vivo第三方消息接收类
 */
class HTPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
    }

    override fun onReceiveRegId(context: Context?, regId: String?) {
        // This path is separate from the suspended request, so the token reaches PushManager
        // through onTokenResult.
        PushManager.getInstance()
            .onTokenResult(
                PushResult(
                    type = 3,
                    token = regId
                )
            )
    }
}
