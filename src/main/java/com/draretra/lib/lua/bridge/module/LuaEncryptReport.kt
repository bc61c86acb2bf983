/*
 * Lua bridge handler that encrypts plaintext with the given key through
 * DataUtils.encryptToBytePKCS5 and returns the Base64 ciphertext to Lua as a two-value tuple.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

/**
 * ##使用aes key加密字符串
 *
 * @param arguments [ key, 明文 ]
 * @return [ base64编码的密文, nil ] 或 [ nil, 错误信息 ]
 */
class LuaEncryptReport : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaEncryptReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            arguments.apply {
                // Fewer than two arguments returns null instead of an error tuple.
                if (size >= 2) {
                    val key = get(0).toString()
                    Logger.d("LuaBridge-", "LuaEncryptReport  key.length = ${key.length}")
                    val encStr = get(1).toString()
                    val luaTbEnc = LuaTuple()
                    try {
                        val encodeStr: String = Base64.encodeToString(
                            DataUtils.encryptToBytePKCS5(key, encStr),
                            Base64.DEFAULT
                        )
                        // DEFAULT Base64 inserts line breaks every 76 characters, so they are
                        // removed to give Lua one unbroken string, which Base64.decode still
                        // accepts.
                        luaTbEnc.addReturnValue(encodeStr.replace("\n", ""))
                        luaTbEnc.addReturnValue(LuaValue())
                    } catch (e: Exception) {
                        Logger.e("LuaEncryptReport", e)
                        // Any encryption failure becomes a nil result plus the exception message,
                        // so Lua receives errors as a second return value rather than as a raised
                        // error.
                        luaTbEnc.addReturnValue(LuaValue())
                        luaTbEnc.addReturnValue(e.message)
                    }
                    return LuaValue(luaTbEnc)
                }
            }

        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
        }
        return null
    }

}
