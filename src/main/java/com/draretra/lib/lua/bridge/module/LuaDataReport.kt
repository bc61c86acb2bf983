/*
 * Lua bridge handler that passes a report key and an optional table from Lua to the
 * LuaDataReportListener given at construction, and returns nothing to Lua.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

class LuaDataReport(private val reportListener: LuaDataReportListener) : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            arguments.apply {
                if (isNotEmpty()) {
                    val key = get(0).toString()
                    Logger.d("LuaBridge-", "LuaDataReport  luaValue.valueType() = $key")
                    // Only a second argument of Map type is converted and passed on; a missing
                    // one, or one of any other type such as a string, reaches the listener as
                    // null.
                    if (size < 2) {
                        reportListener.onReport(key, null)
                    } else {
                        val data = get(1)
                        if (data.valueType() == LuaValueType.Map) {
                            reportListener.onReport(key, data.toHashMap())
                        } else {
                            reportListener.onReport(key, null)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Exceptions thrown by the listener are caught here, so Lua still gets null.
            Logger.e("LuaBridge-", e)
        }
        return null
    }

}
