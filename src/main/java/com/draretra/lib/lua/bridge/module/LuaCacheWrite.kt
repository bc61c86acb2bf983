/*
 * Lua bridge handler that stores a key/value pair in TransDiskCache and turns the boolean outcome
 * of the write into an OK or ERR code/message map.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

//通过key写缓存
class LuaCacheWrite : LuaMethodHandler {

    override fun onExecute(params: Array<out LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheWrite:onExecute$params")
        // Both key and value are required, so fewer than two arguments returns null; unlike the
        // other cache handlers, an empty key is passed straight to the write.
        if (params == null || params.size < 2) return null
        val key = params[0].toString()
        val value = params[1].toString()
        Log.d("LuaBridge-", "LuaLog:onExecute$params")
        Logger.i("LuaBridge-", "key=$key  value=$value")
        val writeToDisk = TransDiskCache.writeToDisk(key, value)
        val result: MutableMap<String?, String?> = HashMap()
        if (writeToDisk) {
            result["code"] = "OK"
            result["message"] = "success"
        } else {
            result["code"] = "ERR"
            result["message"] = "write to disk fail..."
        }
        return LuaValue(result)
    }
}
