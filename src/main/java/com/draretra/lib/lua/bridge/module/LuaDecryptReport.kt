/*
 * Lua bridge handler that Base64-decodes a ciphertext, decrypts it with the given key through
 * DataUtils.decryptToBytePKCS5, and returns the plaintext to Lua as a two-value tuple.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

/**
 * ##使用aes key解密base64编码的加密字符串
 *
 * @param arguments [ key, base64加密数据 ]
 * @return [ 解密后的utf8字符串, nil ] 或 [ nil, 错误信息 ]
 */
class LuaDecryptReport : LuaMethodHandler {

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaDecryptReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            arguments.apply {
                // Fewer than two arguments skips all work and returns null rather than an error
                // tuple.
                if (size >= 2) {
                    val key = get(0).toString()
                    // Only the length of the key is logged, never the key itself.
                    Logger.d("LuaBridge-", "LuaDecryptReport  key.length = ${key.length}")
                    val encStr = get(1).toString()
                    // The tuple is filled in both branches below, so it holds exactly two values,
                    // result first and error second.
                    val luaTbDec = LuaTuple()
                    try {
                        val btEncode: ByteArray = Base64.decode(encStr, Base64.DEFAULT)
                        val aesDecoder = DataUtils.decryptToBytePKCS5(key, btEncode)
                        luaTbDec.addReturnValue(String(aesDecoder))
                        luaTbDec.addReturnValue(LuaValue())
                        Logger.v("LuaDecryptReport", "return value.length:${String(aesDecoder).length}")
                    } catch (e: Exception) {
                        // Malformed Base64 and decryption failures both land here and are reported
                        // through the tuple instead of being thrown to Lua.
                        Logger.e("LuaDecryptReport", e)
                        luaTbDec.addReturnValue(LuaValue())
                        luaTbDec.addReturnValue(e.message)
                    }
                    return LuaValue(luaTbDec)
                }
            }

        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
        }
        return null
    }
}
