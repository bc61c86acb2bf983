/*
 * Logging contract with one method per level; warn and error levels also accept a nullable
 * Throwable, alone or with a message.
 */
package com.draretra.lib.push.core

interface ILog {
    fun v(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun d(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun w(tag: String, tr: Throwable?)
    fun w(tag: String, msg: String, tr: Throwable?)
    fun e(tag: String, msg: String)
    fun e(tag: String, tr: Throwable?)
    fun e(tag: String, msg: String, tr: Throwable?)
}
