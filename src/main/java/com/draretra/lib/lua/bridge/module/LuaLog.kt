/*
 * Writes a Lua tag and message into one Logger line under a fixed tag. Fewer than two arguments
 * are ignored.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.utils.Logger

class LuaLog : LuaMethodHandler {

    override fun onExecute(values: Array<out LuaValue>?): LuaValue? {
        if (values == null || values.size < 2) return null

        val tag = values[0].toString()
        var msg = values[1].toString()

        // Keeps only the first 1000 characters.
        if (msg.length > 1000) {
            msg = msg.substring(0, 1000)
        }
        Logger.i("LuaBridge-", "tag:$tag  msg:$msg")
        return null
    }
}
