package com.draretra.lib.lua.utils

/**
 * These levels follow android.util.Log. The last e also takes a throwable.
 */
interface ILogger {

    fun d(tag: String, msg: String)

    fun w(tag: String, msg: String)

    fun i(tag: String, msg: String)

    fun e(tag: String, msg: String)

    fun v(tag: String, msg: String)

    fun e(tag: String, msg: String? = null, throwable: Throwable)
}
