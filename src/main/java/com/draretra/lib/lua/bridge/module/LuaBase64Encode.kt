/*
 * Lua bridge handler that Base64-encodes the UTF-8 bytes of the first argument and returns the
 * result to Lua as one line, or null when nothing can be encoded.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.log.LogUtils

class LuaBase64Encode : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        LogUtils.d("LuaBridge-", "onExecute")
        if (arguments == null)
            return null
        LogUtils.d("LuaBridge-", "arguments$arguments")
        try {
            // An empty array passes the null check but fails on index 0, so it reaches the catch
            // and returns null.
            var encodeToString: String = Base64.encodeToString(arguments[0].toString().toByteArray(), Base64.DEFAULT)
            // DEFAULT mode adds line breaks and a trailing newline, so they are stripped: "hello"
            // gives "aGVsbG8=\n" and then "aGVsbG8=".
            encodeToString = encodeToString.replace("\n", "")
            LogUtils.d("LuaBridge-", "LuaBase64Encode encodeToString:$encodeToString")
            LogUtils.d("LuaBridge-", "LuaBase64Encode encodeToString.len:${encodeToString.length}")
            return LuaValue(encodeToString)
        } catch (e: Exception) {
            LogUtils.e("LuaBridge-", "LuaBase64Encode e:$e")
        }
        return null
    }

}
