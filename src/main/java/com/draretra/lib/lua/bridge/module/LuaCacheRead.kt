/*
 * Lua bridge handler that reads a value from TransDiskCache by key and returns it under "data" in
 * a map alongside "code" and "message".
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

//通过key读缓存
class LuaCacheRead : LuaMethodHandler {

    override fun onExecute(params: Array<out LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheRead:onExecute$params")
        if (params == null || params.isEmpty()) return null
        val key = params[0].toString()
        val result: MutableMap<String?, String?> = HashMap()
        Log.d("LuaBridge-", "LuaCacheRead:key$key")
        if (key.isNotEmpty()) {
            val value = TransDiskCache.readFromDisk(key)
            Log.d("LuaBridge-", "LuaCacheRead:value$value")
            // The code is OK for any non-empty key, because a lookup that finds nothing is not
            // flagged, so callers must inspect "data" themselves.
            result["code"] = "OK"
            result["message"] = "success"
            result["data"] = value
        } else {
            // An empty key returns an error map with no "data" entry.
            result["code"] = "ERR_KEY_IS_NULL"
            result["message"] = "key is null,pls check"
        }
        Logger.d("LuaBridge-", "result:$result")
        return LuaValue(result)
    }
}
