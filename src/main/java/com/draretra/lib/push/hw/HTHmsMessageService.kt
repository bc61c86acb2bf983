/*
 * Receives callbacks from the HMS push service. Both token callbacks log the new token and pass it
 * to PushManager as a PushResult tagged with HWPush.TYPE. The delivery and message callbacks only
 * defer to the base class.
 */
package com.draretra.lib.push.hw

import android.os.Bundle
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HTHmsMessageService : HmsMessageService() {

    override fun onMessageDelivered(s: String?, e: Exception?) {
        super.onMessageDelivered(s, e)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
    }

    override fun onNewToken(s: String?) {
        super.onNewToken(s)
        LogUtils.i("HTHmsMessageService", "onNewToken:$s")
        PushManager.getInstance().onTokenResult(
            PushResult(type = HWPush.TYPE, token = s)
        )

    }

    /**
     * This overload also carries a Bundle, but it reports the token exactly as the single-argument
     * version does and ignores the bundle.
     */
    override fun onNewToken(s: String?, bundle: Bundle?) {
        super.onNewToken(s, bundle)
        LogUtils.i("HTHmsMessageService", "onNewToken 1:$s")
        PushManager.getInstance().onTokenResult(
            PushResult(type = HWPush.TYPE, token = s)
        )
    }
}
