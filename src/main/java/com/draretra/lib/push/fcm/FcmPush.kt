/*
 * Firebase Cloud Messaging implementation of IPush; it passes 0 to IPush, the same value as TYPE.
 * It declines area code "CN" and otherwise requires Google Play services. It fetches the
 * registration token by bridging Firebase's Task callback into a suspending call that returns a
 * PushResult, and it flattens message Bundles into string maps.
 */
package com.draretra.lib.push.fcm

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class FcmPush : IPush(0) {

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        if (TextUtils.equals(areaCode, "CN")) {
            LogUtils.i(TAG, "guessConditional ignore in china")
            return false
        }
        // Zero is the success status, so any other Play services status gives false.
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0
        LogUtils.i(TAG, "guessConditional available:$result")
        return result
    }

    override fun setAutoInitEnable(enable: Boolean) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = enable
    }

    /**
     * The coroutine stays suspended until the token task completes, and each path in the listener
     * resumes it once.
     */
    override suspend fun request(context: Context): PushResult = suspendCancellableCoroutine {
        FirebaseApp.initializeApp(context)
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task: Task<String> ->
                if (!task.isSuccessful) {
                    LogUtils.e(TAG, task.exception)
                    // Failures carry code -1 and the exception message, which may be null.
                    it.resume(PushResult(-1, task.exception?.message, 0, null))
                    return@addOnCompleteListener
                }
                // Get new FCM registration token
                try {
                    // A null token becomes an empty string, still reported with code 0.
                    val token = task.result ?: ""
                    it.resume(PushResult(0, null, 0, token))
                } catch (e: Exception) {
                    LogUtils.e(TAG, e)
                    it.resume(PushResult(-1, null, 0, null))
                }
            }
    }

    override fun unRegister(context: Context) {
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Values are turned into text by the string template, so a null value becomes "null"; a
        // null bundle gives an empty map.
        bundle?.keySet()?.forEach { key ->
            map[key] = "${bundle.get(key)}"
        }
        return map
    }

    companion object {
        const val TYPE = 0
        const val TAG = "FcmPush"
    }
}
