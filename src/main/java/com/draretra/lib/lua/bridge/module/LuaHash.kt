/*
 * Lua bridge handler that computes plain digests or HMACs over Base64-encoded data and returns the
 * result as hex or Base64. onExecute checks the argument count and hands the four strings to
 * htModuleHash. That method maps the algorithm name, chooses between a digest and a MAC, and
 * formats the bytes. Both paths return a result/error tuple to Lua instead of throwing.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LuaHash : LuaMethodHandler {

    /**
     * Catches any failure, including an unsupported name, bad Base64 or a rejected key, and
     * reports it as "" plus the exception's toString text.
     */
    private fun htModuleHash(algo: String?, key: String, dataStr: String, format: String): LuaTuple {
        val luaTb = LuaTuple()
        try {
            val data: ByteArray = Base64.decode(dataStr, Base64.DEFAULT)
            // Lua-side names are translated to JCA names; the match is case-sensitive, so "sha256"
            // falls to the else branch.
            val algorithm = when (algo) {
                "MD5" -> "MD5"
                "HMAC-MD5" -> "HmacMD5"
                "SHA1" -> "SHA-1"
                "HMAC-SHA1" -> "HmacSHA1"
                "HMAC-SHA224" -> "HmacSHA224"
                "SHA256" -> "SHA-256"
                "HMAC-SHA256" -> "HmacSHA256"
                "HMAC-SHA384" -> "HmacSHA384"
                "SHA512" -> "SHA-512"
                "HMAC-SHA512" -> "HmacSHA512"
                else -> throw IllegalArgumentException("Unsupported algorithm: $algo")
            }

            // The Hmac prefix of the mapped name selects the keyed path; the key is Base64-decoded
            // only there and is ignored for plain digests.
            val hashBytes = if (algorithm.startsWith("Hmac")) {
                val keyBytes: ByteArray = Base64.decode(key, Base64.DEFAULT)
                val secretKey = SecretKeySpec(keyBytes, algorithm)
                val mac = Mac.getInstance(algorithm)
                mac.init(secretKey)
                mac.doFinal(data)
            } else {
                val digest = MessageDigest.getInstance(algorithm)
                digest.update(data)
                digest.digest()
            }

            // Any format other than exactly "hex" yields Base64; hex prints two lowercase digits
            // per byte, so a 32-byte SHA-256 result becomes 64 characters.
            val resultString = if (format == "hex") {
                hashBytes.joinToString("") { "%02x".format(it) }.lowercase()
            } else {
                //default base64
                Base64.encodeToString(hashBytes, Base64.DEFAULT)
            }
            luaTb.addReturnValue(resultString?.replace("\n", ""))
            luaTb.addReturnValue(LuaValue())
        } catch (e: Exception) {
            luaTb.addReturnValue("")
            luaTb.addReturnValue(e.toString())
        }
        return luaTb
    }

    /**
     * ##计算哈希或HMAC.
     *
     * @param params [ 算法, base64编码的hmac key, base64编码的数据, 输出格式("hex"或base64) ]
     * @return [ 结果, nil ] 或 [ "", 错误信息 ]
     */
    override fun onExecute(params: Array<out LuaValue>?): LuaValue {
        val result = LuaTuple()
        if (params == null) {
            result.addReturnValue("")
            result.addReturnValue("params null")
            return LuaValue(result)
        }
        if (params.size >= 4) {
            val algo = params[0].toString()
            val key = params[1].toString()
            val data = params[2].toString()
            val format = params[3].toString()
            return LuaValue(htModuleHash(algo, key, data, format))
        } else {
            result.addReturnValue("")
            result.addReturnValue("params size error")
            return LuaValue(result)
        }
    }
}
