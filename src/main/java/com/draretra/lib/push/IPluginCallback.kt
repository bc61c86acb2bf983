/*
 * Receives the token result that IPush.onTokenResult forwards; it may be null.
 */
package com.draretra.lib.push

interface IPluginCallback {
    fun onNewToken(pushResult: PushResult?)
}
