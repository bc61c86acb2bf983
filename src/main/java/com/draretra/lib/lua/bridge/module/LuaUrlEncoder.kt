/*
 * URL-encodes or decodes a string as UTF-8 for Lua. The result is a two-value tuple of text and
 * error, so Lua can write local s, err = call. Any failure gives an empty string plus a message.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType
import java.net.URLDecoder
import java.net.URLEncoder

class LuaUrlEncoder : LuaMethodHandler {

    override fun onExecute(values: Array<out LuaValue>?): LuaValue {
        val result = LuaTuple()
        if (values == null) {
            result.addReturnValue("")
            result.addReturnValue("params null")
            return LuaValue(result)
        }
        if (values.size >= 2) {
            val type = values[0].toString()
            val value = values[1].toString()
            try {
                var text: String? = null
                // Any type other than encode decodes. URLEncoder writes spaces as + and a literal
                // + as %2B, so the replacement only affects spaces: a b+c becomes a%20b%2Bc.
                text = if (type == "encode") {
                    URLEncoder.encode(value, "utf-8")?.replace("+", "%20")
                } else {
                    URLDecoder.decode(value, "utf-8")
                }
                result.addReturnValue(text)
                result.addReturnValue(LuaValue())
            } catch (e: Exception) {
                result.addReturnValue("")
                result.addReturnValue("$e")
            }
        } else {
            result.addReturnValue("")
            result.addReturnValue("params size error")
        }
        return LuaValue(result)
    }

}
