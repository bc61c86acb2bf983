package com.draretra.lib.lua.log

import com.draretra.lib.lua.utils.Logger

/**
 * The same log as Logger, under the name the engine's core and assessment code use.
 */
object LogUtils {
    fun d(tag: String, msg: String) = Logger.d(tag, msg)

    fun i(tag: String, msg: String) = Logger.i(tag, msg)

    fun w(tag: String, msg: String) = Logger.w(tag, msg)

    fun v(tag: String, msg: String) = Logger.v(tag, msg)

    fun e(tag: String, msg: String) = Logger.e(tag, msg)

    fun e(tag: String, msg: String, t: Throwable) = Logger.e(tag, msg, t)
}
