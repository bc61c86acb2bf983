/*
 * Firebase messaging service that logs incoming message data at verbose level and forwards each
 * new registration token to PushManager as a successful PushResult with code 0.
 */
package com.draretra.lib.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils

class HTFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(p0: RemoteMessage) {
        super.onMessageReceived(p0)
        LogUtils.v("HTFirebaseMessagingService", "onMessageReceived p0:${p0.data}")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushManager.instance.onTokenResult(PushResult(0, null, 0, token))
    }
}
