/*
 * Logs each OkHttp request's method, URL and headers, then the response code, URL, method and at
 * most the first 1000 characters of the body. The response body is buffered in full and read from
 * a copy, so the Response passed back up the chain can still be read by its caller.
 */
package com.draretra.lib.lua.net

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response

import okio.Buffer
import okio.BufferedSource

import com.draretra.lib.lua.utils.Logger

import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit

class LuaLogInterceptor : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body
        if (requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            var charset: Charset? = UTF8
            val contentType: MediaType? = requestBody.contentType()
            if (contentType != null) {
                // charset(UTF8) returns UTF8 when the content type has no charset parameter.
                charset = contentType.charset(UTF8)
            }
            buffer.readString(charset!!)
        }
        Logger.d(
            "LuaBridge-",
            "发送请求: method：${request.method}\nurl：${request.url}\n请求头：${request.headers}"
        )
        val t1 = System.nanoTime()
        val response = chain.proceed(request)
        // 接收响应时间
        val diffTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t1)
        val responseBody = response.body

        val source = (responseBody?.source() ?: "") as BufferedSource
        // Pulls the whole body into the source's in-memory buffer before it is logged.
        source.request(Long.MAX_VALUE) // 请求全部
        val buffer = source.buffer
        var charset: Charset? = UTF8

        var responseContentType: MediaType? = responseBody?.contentType()
        if (responseContentType != null) {
            try {
                // The UTF-8 default is kept when the named charset is not supported.
                charset = responseContentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }
        // Reading a clone leaves the buffered bytes in place for whoever reads the body next.
        var dec = buffer.clone().readString(charset!!)
        // For example, a 5000-character body is logged as its first 1000 characters.
        if (dec.length > 1000) {
            dec = dec.substring(0, 1000)
        }
        Logger.d(
            "LuaBridge-",
            "收到响应: code:"
                    + response.code
                    + "\n请求url："
                    + response.request.url
                    + "\n请求method："
                    + response.request.method
                    + "\nResponse: "
                    + dec
        )
        return response
    }
}
