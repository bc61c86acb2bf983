/*
 * Sends blocking GET and POST requests through OkHttp and returns the raw Response, or null when
 * the URL is empty, the call fails or the wait runs out. Requests use one lazily built shared
 * client, or a copy of it that does not follow redirects, and obtainOkHttpClient adds a per-call
 * timeout on top. Each call runs on a fresh single-thread executor while the calling thread waits
 * on its future, so a timeout can cancel both the call and the wait. The caller owns the returned
 * Response and must close its body.
 */
package com.draretra.lib.lua.net

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import android.util.Log

import com.draretra.lib.lua.core.ApiInterceptor
import com.draretra.lib.lua.utils.Logger

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object LuaFetcher {

    /**
     * Built on first use and shared by every request. Interceptors run in the order they are
     * added, so ApiInterceptor sees each request before LuaLogInterceptor logs it.
     */
    val defaultClient: OkHttpClient by lazy {
        val okhttpLogInterceptor = LuaLogInterceptor()
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .addInterceptor(ApiInterceptor())
            .addInterceptor(okhttpLogInterceptor)
            .build()
    }

    /**
     * Derived through newBuilder, so it keeps the shared client's interceptors and connection
     * pool, but it hands 3xx responses back to the caller instead of following them.
     */
    private val redirectsClient: OkHttpClient by lazy {
        defaultClient.newBuilder()
            .followRedirects(false)
            .build()
    }

    /**
     * Matching is by substring and is case-sensitive. "application/json; charset=utf-8" and
     * "text/html" count as text, while "audio/wav", "Text/Plain", null and "" do not.
     */
    private fun isStringContentType(info: String?): Boolean {
        return if (info.isNullOrEmpty()) false else info.contains("json") || info.contains("xml")
                || info.contains("text") || info.contains("www-form-urlencoded")
                || info.contains("html")
    }

    /**
     * Builds a new client for each call, from defaultClient when isFollowRedirects is true and
     * from redirectsClient otherwise. A null, zero or negative timeoutMS leaves the base
     * timeout settings unchanged.
     */
    private fun obtainOkHttpClient(
        isFollowRedirects: Boolean,
        timeoutMS: Long?
    ): OkHttpClient {
        val clientBuilder =
            (if (isFollowRedirects) defaultClient else redirectsClient).newBuilder()
        if (timeoutMS != null && timeoutMS > 0) {
            // The call timeout covers the whole call, including connecting, redirects and reading
            // the response.
            clientBuilder.callTimeout(timeoutMS, TimeUnit.MILLISECONDS)
        }
        return clientBuilder.build()
    }

    /**
     *
     * @param url Address
     * @param header headers
     * @param isFollowRedirects Whether 30X needs to follow the jump
     * @return Response or null
     */
    fun get(
        url: String,
        header: Map<*, *>?,
        isFollowRedirects: Boolean,
        timeoutMS: Long? = null
    ): Response? {
        val builder = Request.Builder()
        header?.let {
            for ((key, value) in it) {
                // Keys and values are turned into strings as they are, and addHeader keeps
                // duplicate names rather than replacing them.
                builder.addHeader(key.toString(), value.toString())
            }
        }

        val request = builder.get().url(url).build()
        val client = obtainOkHttpClient(isFollowRedirects, timeoutMS)
        val call = client.newCall(request)
        // A new executor is made for each request; shutdownNow in finally stops its thread
        // whatever the outcome.
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(Callable<Response> {
            call.execute()
        })
        try {
            val response: Response
            response = if (timeoutMS != null) {
                // With a timeout, the wait gives up after timeoutMS even if the call is still
                // running. A zero or negative value ends the wait at once unless the call has
                // already finished.
                future[timeoutMS, TimeUnit.MILLISECONDS]
            } else {
                future.get()
            }
            return response
        } catch (e: TimeoutException) {
            //关闭超时请求
            call.cancel()
            // Cancelling the call makes the blocked execute fail, and cancelling the future
            // interrupts its thread.
            future.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("LuaBridge-", "get error = ${e.message} $url")

        } finally {
            executor.shutdownNow()
        }
        // Reached only after a timeout or an exception.
        return null
    }

    /**
     * @param url Address
     * @param data body
     * @param header header
     * @param isFollowRedirects Whether 30X needs to follow the jump
     * @return Response or null
     */
    fun post(
        url: String?,
        data: String?,
        header: Map<*, *>?,
        isFollowRedirects: Boolean,
        timeoutMS: Long? = null
    ): Response? {
        if (url.isNullOrEmpty()) {
            Logger.w("LuaBridge-", "post url || postData is null")
            return null
        }

        // A null or empty body is sent as the literal string "test".
        val postData = if (data.isNullOrEmpty()) "test" else data

        // Only these two spellings of the header name are looked up; any other casing leaves the
        // body without a media type.
        var contentType: String? = header?.get("content-type") as String?
        if (contentType == null) {
            contentType = header?.get("Content-Type") as String?
        }

        Logger.d("LuaBridge-", "post content-type: $contentType")
        // toMediaTypeOrNull gives null for a value it cannot parse, and the body is then sent with
        // no media type.
        val mediaType: MediaType? = if (contentType != null) {
            contentType.toMediaTypeOrNull()
        } else null

        var requestBody: RequestBody
        //audio

        requestBody = if (!contentType.isNullOrEmpty() && contentType.startsWith("audio")) {
            postData.toByteArray().toRequestBody(mediaType)
        } else {
            postData.toRequestBody(mediaType)
        }


        val builder = Request.Builder()
        header?.let {
            for (entry in it) {
                val key = entry.key
                val value = entry.value
                builder.addHeader(key.toString(), value.toString())
            }
        }

        val request = builder.url(url).post(requestBody).build()
        val client = obtainOkHttpClient(isFollowRedirects, timeoutMS)
        val call = client.newCall(request)
        val promptLog = "post-header: ${request.headers}"
        Log.d("LuaBridge-", promptLog)
        // Stays null unless the future returns a response, so null is what every failure path
        // returns.
        var response: Response? = null
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(Callable<Response> {
            call.execute()
        })
        try {
            response = if (timeoutMS != null) {
                future[timeoutMS, TimeUnit.MILLISECONDS]
            } else {
                future.get()
            }

        } catch (e: TimeoutException) {
            call?.cancel()
            future?.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
        } catch (e: Exception) {
            Logger.w("LuaBridge-", "post error = ${e.message} $url")
            e.printStackTrace()


        } finally {
            executor?.shutdownNow()
        }
        return response
    }
}
