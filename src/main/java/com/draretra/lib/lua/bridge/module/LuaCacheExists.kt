/*
 * Lua bridge handler that checks whether a key is present in TransDiskCache and reports the answer
 * as a map with "code" and "message" entries instead of a boolean.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

//通过key判断缓存是否存在
class LuaCacheExists : LuaMethodHandler {

    override fun onExecute(params: Array<out LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheExists:onExecute$params")
        // With no arguments the handler returns null instead of a result map, so Lua sees nil
        // rather than an error code.
        if (params == null || params.isEmpty()) return null
        val key = params[0].toString()
        val result: MutableMap<String?, String?> = HashMap()
        Log.d("LuaBridge-", "LuaCacheExists:onExecute$params")
        Logger.i("LuaBridge-", "key:$key")
        // An empty key skips the cache lookup and gets the same ERR_NOT_EXISTS map as an absent
        // key, so callers cannot tell the two apart.
        if (key.isNotEmpty()) {
            Logger.i("LuaBridge-", "key:$key")
            val existsKey = TransDiskCache.existsKey(key)
            if (existsKey) {
                result["code"] = "OK"
                result["message"] = "success"
                return LuaValue(result)
            } else {
                result["code"] = "ERR_NOT_EXISTS"
                result["message"] = "key not exists ..."
                return LuaValue(result)
            }
        } else {
            result["code"] = "ERR_NOT_EXISTS"
            result["message"] = "key not exists ..."
            return LuaValue(result)
        }
    }
}
