/*
 * Listener that PushKit calls with onModuleConfig once the push module is initialised.
 */
package com.draretra.lib.push

import android.os.Bundle

interface IPushCallback {
    fun onUpdated(first: List<PushResult>?, second: List<PushResult>?)
    fun onModuleConfig()
    fun onGeTuiWatchCallBack(bundle: Bundle?)
}
