/*
 * Returns a new random version 4 UUID string to Lua on every call, ignoring its arguments.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import java.util.UUID

/**
 * 生成 UUID
 */
class LuaUUID : LuaMethodHandler {
    override fun onExecute(values: Array<out LuaValue>?): LuaValue {
        val uuid = UUID.randomUUID().toString()
        return LuaValue(uuid)
    }

}
