package com.draretra.lib.lua.utils

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.DefaultLogger
import com.draretra.lib.lua.log.ILogger

/**
 * The engine library's log: each line goes to the logger given to EngineSDK, else to
 * android.util.Log.
 */
object Logger {
    private val defaultLogger = DefaultLogger()

    private val logger: ILogger
        get() = EngineSDK.obtainLogger() ?: defaultLogger

    fun d(tag: String, msg: String) = logger.d(tag, msg)

    fun i(tag: String, msg: String) = logger.i(tag, msg)

    fun w(tag: String, msg: String) = logger.w(tag, msg)

    fun v(tag: String, msg: String) = logger.v(tag, msg)

    fun e(tag: String, msg: String) = logger.e(tag, msg)

    fun e(tag: String, t: Throwable) = logger.e(tag, t.message, t)

    fun e(tag: String, msg: String?, t: Throwable) = logger.e(tag, msg, t)
}
