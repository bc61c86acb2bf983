/*
 * Activity that only logs every key and value of the intent extras it was started with, under the
 * tag OppoInternalActivity, and shows nothing itself.
 */
package com.draretra.lib.push.oppo

import android.app.Activity
import android.os.Bundle

import com.draretra.lib.push.core.LogUtils

class InternalActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.extras?.let {
            val extra = it
            for (key in extra.keySet()) {
                LogUtils.i("OppoInternalActivity", "get data:$key=${extra.get(key)}")
            }
        }
    }
}
