/*
 * Lua bridge handler that gives Lua the configuration JSONObject fixed at construction, converted
 * to a map; the Lua arguments are ignored.
 */
package com.draretra.lib.lua.bridge.module

import json.JsonMapConverter

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

class LuaConfig(private val mTransParamConfig: JSONObject?) : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {

        LogUtils.d("LuaBridge-", "LuaConfig onExecute")

        if (null != mTransParamConfig) {
            try {
                // The object is serialized and converted again on every call, so each Lua call
                // gets a fresh map; a null config or a failed conversion returns null.
                val objectToMap = JsonMapConverter.toMap(mTransParamConfig.toString())
                Logger.i("LuaBridge-", "LuaConfig objectToMap:$objectToMap")
                return LuaValue(objectToMap)
            } catch (e: Throwable) {
                LogUtils.d("LuaBridge-", "LuaConfig e:$e")
            }
        }
        LogUtils.d("LuaBridge-", "arguments$arguments")
        return null
    }

}
