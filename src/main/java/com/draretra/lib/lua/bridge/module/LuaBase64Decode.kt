/*
 * Lua bridge handler that Base64-decodes the first argument's text and returns the bytes as a
 * UTF-8 string, or null when there is no argument or decoding fails.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger

class LuaBase64Decode : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {

        if (arguments == null || arguments.isEmpty()) return null
        try {
            // Malformed Base64 makes decode throw, which lands in the catch below; for example
            // "aGk=" decodes to "hi".
            val decode: ByteArray = Base64.decode(arguments[0].toString(), Base64.DEFAULT)
            val decodedString = String(decode)
            Logger.d("LuaBridge-", "decodedString:$decodedString")
            return LuaValue(decodedString)
        } catch (e: Exception) {
            Logger.d("LuaBridge-", "LuaBase64Decode e:$e")
        }

        return null
    }

}
