/*
 * Passes a report table from Lua to the host. When the first argument is a map, ten known keys are
 * copied into a string map, which goes to the LuaReportHttpListener given at construction. A
 * non-map argument is ignored, and Lua always receives nil.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType
import com.draretra.lib.lua.utils.Logger
import java.util.HashMap

class LuaReport(private val listenerLuaReport: LuaReportHttpListener) : LuaMethodHandler {

    override fun onExecute(values: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $values")
        if (values == null) {
            return null
        }
        // The catch keeps any exception from a malformed table inside this method, where it only
        // produces a log line.
        try {
            if (values.isNotEmpty()) {
                val luaValue = values[0]
                Logger.d("LuaBridge-", "LuaReport  luaValue.valueType() = ${luaValue.valueType()}")
                val hashMap = HashMap<String, String>()
                if (luaValue.valueType() == LuaValueType.Map) {
                    val map = luaValue.toMap()
                    Logger.i("LuaBridge-", "LuaReport  map = $map")
                    // Missing keys read as null here and then become the literal string null
                    // through the templates below, so the listener always sees all ten keys.
                    val result: Any? = map!!["result"]
                    val method: Any? = map["lua_method"]
                    val code: Any? = map["code"]
                    val httpCode: Any? = map["http_code"]
                    val errMsg: Any? = map["err_msg"]
                    val httpBody: Any? = map["http_body"]
                    val params: Any? = map["params"]
                    val errEngine: Any? = map["err_engine"]
                    val scene: Any? = map["scene"]
                    val httpUrl: Any? = map["http_url"]
                    Logger.d("LuaBridge-", "LuaReport  result = $result" + "method = $method" +
                            " code = $code" +
                            " http_code = $httpCode" +
                            "  err_msg = $errMsg" + "http_body = $httpBody" + " params = $params" + " err_engine = $errEngine" + " scene = $scene")

                    hashMap["result"] = "$result"
                    hashMap["lua_method"] = "$method"
                    hashMap["code"] = "$code"
                    hashMap["http_code"] = "$httpCode"
                    hashMap["err_msg"] = "$errMsg"
                    hashMap["http_body"] = "$httpBody"
                    hashMap["params"] = "$params"
                    hashMap["err_engine"] = "$errEngine"
                    hashMap["scene"] = "$scene"
                    hashMap["http_url"] = "$httpUrl"
                    Logger.i("LuaBridge-", "LuaReport hashMap = $hashMap")
                    // Called synchronously within the Lua call. The map holds only strings, so
                    // numbers and nested tables arrive as their toString text.
                    listenerLuaReport.onExecute(hashMap)
                }
            }

        } catch (e: Exception) {
            Logger.i("LuaBridge-", " e = ${e.message}")
        }
        return null
    }
}
