/*
 * Gives Lua scripts HTTP requests. onExecute reads positional arguments and picks the GET path, or
 * the POST path for any other method value. Each path calls LuaFetcher and packs the reply into a
 * Lua table with code, header and body. A 200 reply can return its body as Base64. A 429 reply
 * from URLs containing a fixed marker raises a shared flag through LuaCallMethod and swaps in a
 * fixed message. Any other result still returns a table, whose code is -1 when no response came
 * back. A null URL or fewer than five arguments yield nil.
 */
package com.draretra.lib.lua.bridge.module

import okhttp3.Headers
import android.util.Base64
import android.util.Log
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.Logger
import java.util.HashMap

class LuaHttp(val listenerLuaReport: LuaReportHttpListener?) : LuaMethodHandler {

    /**
     * OkHttp's Headers get returns the last value for a name, so a repeated header such as
     * Set-Cookie keeps only its final value under its lowercase key.
     */
    private fun obtainHeaders(headers: Headers): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        headers.names().forEach { name ->
            result[name.lowercase()] = headers[name] ?: ""
        }
        Logger.i("LuaBridge-", "obtainHeaders = $result")
        return result
    }

    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        if (arguments == null) {
            return null
        }
        Log.d("LuaBridge-", "LuaHttp::onExecute() threadName:${Thread.currentThread().name}")
        // Arguments are positional: url, method, post data, header table and timeout in seconds,
        // then an optional redirect mode and body encoding. A slot of the wrong Lua type becomes
        // null instead of failing.
        if (arguments.size >= 5) {
            val url = if (arguments[0].valueType() == LuaValueType.String) arguments[0].toString() else null
            val method = if (arguments[1].valueType() == LuaValueType.String) arguments[1].toString() else null
            val postData = if (arguments[2].valueType() == LuaValueType.String) arguments[2].toString() else null
            val headers = if (arguments[3].valueType() == LuaValueType.Map) arguments[3].toMap() else null
            // A non-number timeout falls back to 20 seconds. It is multiplied by 1000 below, so 15
            // from Lua reaches LuaFetcher as 15000.
            val timeout = if (arguments[4].valueType() == LuaValueType.Number) arguments[4].toInteger() else 20L

            var followRedirects = true
            var followRedirectsParam: String? = null
            if (arguments.size > 5 && arguments[5].valueType() == LuaValueType.String) {
                followRedirectsParam = arguments[5].toString()
                // Only the exact string nofollow turns redirects off; any other string, or no
                // sixth argument, leaves them on.
                if (!followRedirectsParam.isNullOrEmpty() && followRedirectsParam == "nofollow") {
                    followRedirects = false
                }
            }
            var http_resp_body_encode: String? = null
            // Only the exact value base64 changes anything, and only for 200 replies.
            if (arguments.size > 6 && arguments[6].valueType() == LuaValueType.String) {
                http_resp_body_encode = arguments[6].toString()
            }
            LogUtils.i("LuaBridge-", "LuaHttp::onExecute() url:$url  method:$method postData:$postData headers:$headers timeout:$timeout" + "follow:$followRedirectsParam bodyEncode:$http_resp_body_encode followRedirects:$followRedirects")

            // The comparison is case-sensitive, so get, a null method or any other verb all take
            // the POST path.
            val result = if (method != null && method == "GET") {
                val value: LuaValue? = requestGet(url, postData, headers, timeout * 1000L, followRedirects, http_resp_body_encode)
                Logger.i("LuaBridge-", "LuaHttp::requestGet:$value")
                value
            } else {
                val value: LuaValue? = requestPost(url, postData, headers, timeout * 1000L, followRedirects, http_resp_body_encode)
                Logger.i("LuaBridge-", "LuaHttp::requestPost:$value")
                value
            }
            return result
        } else {
            LogUtils.d("LuaBridge-", "LuaHttp::onExecute() arguments$arguments")
        }
        return null
    }

    /**
     * Only null is rejected; an empty or malformed URL is passed on to LuaFetcher.
     */
    private fun verifyUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }
        return true
    }

    private fun requestGet(url: String?,
                                   postData: String?,
                                   headers: Map<*, *>?,
                                   timeout: Long?,
                                   followRedirects: Boolean,
                                   http_resp_body_encode: String?): LuaValue? {
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "requestGet() url = $url headers = $headers")
            val response = LuaFetcher.get(url!!, headers, followRedirects, timeout)
            val code = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestGet() code = $code")
            val backs: MutableMap<String, Any?> = HashMap()
            if (response != null && code != null && code == 200) {
                backs["code"] = code
                backs["header"] = obtainHeaders(response.headers)
                if (http_resp_body_encode == "base64") {
                    // Base64.DEFAULT wraps its output every 76 characters, so the newlines are
                    // stripped to give Lua one continuous string.
                    backs["body"] = Base64.encodeToString(response.body?.byteStream()?.readBytes(),
                            Base64.DEFAULT).replace("\n", "")
                } else {
                    backs["body"] = response.body?.string() ?: ""
                }
                return LuaValue(backs)
            } else if (response != null && code != null && code == 429) {
                backs["code"] = code
                backs["header"] = obtainHeaders(response.headers)
                // Only URLs containing this marker raise the shared 429 flag and get the fixed
                // message; a 429 body from other URLs is passed through.
                if (url.contains("draretra")) {
                    Logger.i("LuaHttp", "code is 429 ...")
                    LuaCallMethod.set429Code(true)
                    backs["body"] = "Too many attempts, try again later."
                } else {
                    backs["body"] = response.body?.string() ?: "body is null"
                }
                return LuaValue(backs)
            } else {
                // Any other status, or no response at all, still yields a table. Headers are added
                // only when a response exists, and a missing response reports code -1 with a
                // placeholder body.
                if (response != null) {
                    backs["header"] = obtainHeaders(response.headers)
                }
                backs["code"] = response?.code ?: -1
                backs["body"] = response?.body?.string() ?: "network is error ..."
                return LuaValue(backs)
            }
        }
        return null
    }

    /**
     * Works like requestGet but sends postData through LuaFetcher.post. Its fallback text when no
     * body is available is code not 200.
     */
    private fun requestPost(url: String?,
                                    postData: String?,
                                    headers: Map<*, *>?,
                                    timeout: Long?,
                                    followRedirects: Boolean,
                                    http_resp_body_encode: String?): LuaValue? {
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "LuaHttp::requestPost() url = $url" + " postData = $postData" + " headers = $headers")
            val response = LuaFetcher.post(url, postData, headers, followRedirects, timeout)
            val code = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestPost() code = $code")
            val backs: MutableMap<String, Any?> = java.util.HashMap()
            if (response != null && code != null && code == 200) {
                backs["header"] = obtainHeaders(response.headers)
                backs["code"] = code
                if (http_resp_body_encode == "base64") {
                    backs["body"] = Base64.encodeToString(response.body?.byteStream()?.readBytes(),
                            Base64.DEFAULT).replace("\n", "")
                } else {
                    backs["body"] = response.body?.string() ?: ""
                }
                return LuaValue(backs)
            } else if (response != null && code != null && code == 429) {
                backs["header"] = obtainHeaders(response.headers)
                backs["code"] = code
                if (url?.contains("draretra") == true) {
                    Logger.d("LuaHttp", "code is 429 ...")
                    LuaCallMethod.set429Code(true)
                    backs["body"] = "Too many attempts, try again later."
                } else {
                    // Unlike the GET path, a null body here becomes the literal text null through
                    // the string template.
                    backs["body"] = "${response.body?.string()}"
                }
                return LuaValue(backs)
            } else {
                if (response != null) {
                    backs["header"] = obtainHeaders(response.headers)
                }
                backs["code"] = response?.code ?: -1
                backs["body"] = response?.body?.string() ?: "code not 200"
                return LuaValue(backs)
            }
        }
        return null
    }
}
