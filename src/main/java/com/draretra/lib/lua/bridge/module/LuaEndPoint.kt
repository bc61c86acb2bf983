/*
 * Lua bridge handler that ignores its arguments and always returns a non-null value wrapping the
 * endpoint from the EngineSDK environment handler.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.core.EngineSDK

class LuaEndPoint : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        return LuaValue(EngineSDK.obtainEnvHandler().obtainEndPoint())
    }

}
