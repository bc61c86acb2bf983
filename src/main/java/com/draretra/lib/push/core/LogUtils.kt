/*
 * Sends push log lines to a settable ILog, or to android.util.Log while none is set.
 */
package com.draretra.lib.push.core

import android.util.Log

/**
 * Push logging: each line goes to the ILog given to PushKit.setLogger, else to android.util.Log.
 */
object LogUtils {
    /**
     * Null until setLogger is called; each later call replaces the previous logger.
     */
    private var logger: ILog? = null

    fun setLogger(logger: ILog) {
        this.logger = logger
    }

    fun v(tag: String, msg: String) {
        logger?.v(tag, msg) ?: Log.v(tag, msg)
    }

    fun i(tag: String, msg: String) {
        logger?.i(tag, msg) ?: Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        logger?.w(tag, msg) ?: Log.w(tag, msg)
    }

    fun e(tag: String, tr: Throwable?) {
        // Without a logger, the throwable is logged under an empty message.
        logger?.e(tag, tr) ?: Log.e(tag, "", tr)
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        logger?.e(tag, msg, tr) ?: Log.e(tag, msg, tr)
    }
}
