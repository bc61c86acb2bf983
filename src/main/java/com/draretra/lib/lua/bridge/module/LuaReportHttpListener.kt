/*
 * Receives LuaReport's string map; as a fun interface it accepts a lambda.
 */
package com.draretra.lib.lua.bridge.module

fun interface LuaReportHttpListener {

    fun onExecute(map: Map<*, *>)
}
