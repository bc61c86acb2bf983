/*
 * Ignores its arguments and gives Lua whatever CommonHeaders.obtainHeaders returns, wrapped as a
 * Lua value.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.core.CommonHeaders

class LuaHttpHeadersModule : LuaMethodHandler {

    override fun onExecute(values: Array<out LuaValue>?): LuaValue {
        return LuaValue(CommonHeaders.obtainHeaders())
    }
}
