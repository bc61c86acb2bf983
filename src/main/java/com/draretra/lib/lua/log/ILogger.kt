/*
 * Forwards each log level's tag and message unchanged to android.util.Log by default, so an
 * implementer overrides only the levels it wants to redirect.
 */
package com.draretra.lib.lua.log

import android.util.Log

/**
 * These levels follow android.util.Log. The last e also takes a throwable.
 */
interface ILogger {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    /**
     * Leaving out msg requires passing throwable by name, because the second positional argument
     * is always msg.
     */
    fun e(tag: String, msg: String? = null, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
