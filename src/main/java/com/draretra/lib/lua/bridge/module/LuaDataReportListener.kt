package com.draretra.lib.lua.bridge.module

/**
 * Callback that receives a report key and its optional Lua table data.
 */
interface LuaDataReportListener {

    fun onReport(key: String, data: Map<Any, Any?>?)

}
