/*
 * Receives callbacks from the Xiaomi push SDK and records the latest message content, topic,
 * alias, user account, registration id and accept-time window in instance fields. Only two paths
 * reach the rest of the library. An arrived notification forwards its extra map to
 * PushManager.notifyOnlineMessage. A register result becomes a PushResult tagged with MiPush.TYPE
 * and goes to PushManager.onTokenResult, carrying either the registration id or the failure code
 * and reason. onCommandResult only updates fields.
 */
package com.draretra.lib.push.mi

import android.content.Context
import android.text.TextUtils
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class HTPushMessageReceiver : PushMessageReceiver() {
    /**
     * Holds the registration id, taken from the first command argument of a successful register
     * result.
     */
    private var mRegId: String? = null
    private val mResultCode = -1L
    private var mReason: String? = null
    private var mCommand: String? = null
    private var mMessage: String? = null
    private var mTopic: String? = null
    private var mAlias: String? = null
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mUserAccount: String? = null

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage) {
        mMessage = message.content

        // Only the first non-empty value among topic, alias and user account is stored. For
        // example, a message with both a topic and an alias sets mTopic and leaves mAlias
        // unchanged.
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage) {
        mMessage = message.content

        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage) {
        mMessage = message.content

        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
        // Only arrivals are forwarded; clicks and pass-through messages update fields without
        // notifying PushManager.
        PushManager.getInstance().notifyOnlineMessage(message.extra)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val commandArguments = message.commandArguments
        // This is the first command argument, or null when the argument list is null or empty.
        val arg1 = commandArguments?.let {
            if (it.size > 0) {
                it[0]
            } else {
                null
            }
        }

        // This is the second argument, used only by accept-time as the end of the window. It is
        // null when there are fewer than two arguments.
        val arg2 = commandArguments?.let {
            if (it.size > 1) {
                it[1]
            } else {
                null
            }
        }

        // Each branch updates state only when resultCode is 0. Failed commands change nothing and
        // are neither logged nor reported.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                mRegId = arg1
            }
        } else if ("set-alias" == command) {
            if (message.resultCode == 0L) {
                mAlias = arg1
            }
        } else if ("unset-alias" == command) {
            if (message.resultCode == 0L) {
                mAlias = arg1
            }
        } else if ("subscribe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = arg1
            }
        } else if ("unsubscibe-topic" == command) {
            if (message.resultCode == 0L) {
                mTopic = arg1
            }
        } else if ("accept-time" == command) {
            if (message.resultCode == 0L) {
                mStartTime = arg1
                mEndTime = arg2
            }
        }
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val commandArguments = message.commandArguments
        val arg1 = commandArguments?.let {
            if (it.size > 0) {
                it[0]
            } else {
                null
            }
        }

        val arg2 = commandArguments?.let {
            if (it.size > 1) {
                it[1]
            } else {
                null
            }
        }

        // Only register commands are handled here. A resultCode of 0 with an empty first argument
        // is still reported as a failure, carrying code 0 and the SDK's reason.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                mRegId = arg1
                if (!TextUtils.isEmpty(mRegId)) {
                    LogUtils.i(TAG, "onReceiveRegisterResult succ token:$mRegId")
                    PushManager.getInstance().onTokenResult(
                        PushResult(type = MiPush.TYPE, token = mRegId)
                    )
                } else {
                    val failReason =
                        "code:" + message.resultCode + ",message:" + message.reason
                    LogUtils.w(
                        TAG,
                        "onReceiveRegisterResult failure reason:$failReason"
                    )
                    PushManager.getInstance().onTokenResult(
                        PushResult(message.resultCode.toInt(), message.reason, MiPush.TYPE, null)
                    )
                }
            } else {
                // resultCode is a Long and is narrowed with toInt for PushResult, so a code
                // outside the Int range does not keep its value.
                val failReason = "code:" + message.resultCode + ",message:" + message.reason
                LogUtils.w(TAG, "onReceiveRegisterResult failure reason:$failReason")
                PushManager.getInstance().onTokenResult(
                    PushResult(message.resultCode.toInt(), message.reason, MiPush.TYPE, null)
                )
            }
        }
    }

    companion object {
        const val TAG = "HTPushMessageReceiver"
    }
}
