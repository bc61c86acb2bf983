package com.draretra.lib.lua.bridge.module

/**
 * Callback for reporting a Throwable to whoever implements it.
 */
interface LuaGlobalErrorListener {

    fun onError(throwable: Throwable)

}
