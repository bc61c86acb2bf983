/*
 * Lua bridge handler that removes a key from TransDiskCache and reports a code/message map, or
 * returns null when there are no arguments.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheRemove : LuaMethodHandler {

    override fun onExecute(params: Array<out LuaValue>?): LuaValue? {
        if (params == null || params.isEmpty()) return null
        val key = params[0].toString()
        Log.i("LuaBridge-", "LuaCacheRemove:key$key")
        val result: MutableMap<String?, String?> = HashMap()
        if (key.isNotEmpty()) {
            // The outcome of the removal is not inspected, so every non-empty key is answered with
            // OK.
            TransDiskCache.removeCache(key)
            result["code"] = "OK"
            result["message"] = "success"
        } else {
            // An empty key reuses the ERR_NOT_EXISTS code, with a different message.
            result["code"] = "ERR_NOT_EXISTS"
            result["message"] = "key is null"
        }
        Log.d("LuaBridge-", "LuaCacheRemove:result:$result")
        return LuaValue(result)
    }
}
