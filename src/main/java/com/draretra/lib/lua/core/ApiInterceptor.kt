/*
 * Intercepts OkHttp calls and only acts on URLs containing the endpoint from EngineSDK's env
 * handler; every other call passes through unchanged. For matched calls it adds CommonHeaders and
 * builds a CipherHelper from the public key. It encrypts POST bodies with that helper and decrypts
 * successful ht/encbin responses with the same helper. The "debug" query parameter changes this:
 * "2" sends bodies in plain form, and "1" or "2" leaves responses undecrypted.
 */
package com.draretra.lib.lua.core

import cipher.CipherHelper
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody

import android.text.TextUtils
import android.util.Log

class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()

        // This is a substring test, so the endpoint may appear anywhere in the URL.
        if (!url.contains(EngineSDK.obtainEnvHandler().obtainEndPoint())) {
            return chain.proceed(request)
        }
        val debugV = request.url.queryParameter("debug")
        // Since "2" counts as both clear text and debug, debug=2 disables encryption in both
        // directions.
        val isClearText = debugV == "2"
        val isDebug = debugV == "1" || debugV == "2"

        val newReqBuilder = request.newBuilder()
        val headers = CommonHeaders.obtainHeaders()
        headers.entries.forEach {
            // header() replaces any existing value with the same name, and a null value is sent as
            // an empty string.
            newReqBuilder.header(it.key, it.value ?: "")
        }
        val publicKey = EngineSDK.obtainEnvHandler().obtainPublicKey()
        val helper = CipherHelper.forKey(publicKey)
        val method = request.method.lowercase()
        //加密body
        if (method == "post") {
            val body = request.body
            // In clear-text mode, or when encrypt returns null, the POST goes out with its
            // original body and Content-Type and without X-Translate-pub.
            if (!isClearText && body != null) {
                val bufferedSink = okio.Buffer()
                body.writeTo(bufferedSink)
                val encrypt = helper.encrypt(bufferedSink.readByteArray())
                bufferedSink.close()
                if (encrypt != null) {
                    val encryptBody = encrypt.toRequestBody()
                    newReqBuilder
                        .header("X-Translate-pub", publicKey + helper.keyId())
                        .header("Content-Type", "ht/encbin")
                        .method(request.method, encryptBody)
                }
            }
        } else {
            // All non-POST methods get the key header, but their body is left as is.
            newReqBuilder.header("X-Translate-pub", publicKey + helper.keyId())
        }

        val response = chain.proceed(newReqBuilder.build())
        //解密
        return if (!response.isSuccessful) response else {
            val contentType = getContentType(response)
            Log.i("ApiInterceptor", "response contentType:${contentType}")
            // Error responses are returned before this point, so only successful bodies are
            // decrypted.
            if (!isDebug && TextUtils.equals(contentType, "ht/encbin") && response.body != null) {
                // bytes() consumes the body, so a new response must be built. If decryption yields
                // null, the raw bytes are rewrapped; either way the media type is dropped.
                val bytes = response.body!!.bytes()
                val decrypt = helper.decrypt(bytes)
                val finalBody = decrypt?.toResponseBody(null) ?: bytes.toResponseBody(null)
                response.newBuilder().body(finalBody).build()
            } else {
                response
            }
        }
    }

    private fun getContentType(response: Response): String? {
        val contentType = getHeaderValue("Content-Type", response)
        // If the first lookup finds nothing or an empty value, the lowercase name is tried.
        return if (TextUtils.isEmpty(contentType)) {
            getHeaderValue("content-type", response)
        } else {
            contentType
        }
    }

    private fun getHeaderValue(name: String, curResp: Response): String? {
        // When the header repeats, only its first value is used.
        if (curResp.header(name) == null) {
            return null
        }
        val headerValues = curResp.headers(name)
        return if (headerValues.isEmpty()) null else headerValues[0]
    }
}
