/*
 * Loads a remote engine configuration, keeps it in memory and in a per-user cache file, fetches
 * the Lua translation script it points to, and uses both to build a shared TranslateHandler; it
 * also requests STS keys. A call to requestConfig runs through obtainConfig (memory, then cache
 * file, then network via doRequestConfigApi and doRequest). It then runs buildTargetTranslate and
 * obtainScriptPath and feeds their results to TranslateHandler.Builder. The fields currentConfig,
 * handler and cacheFile are shared by every caller, and destroy clears only the first two.
 */
package com.draretra.lib.lua.core

import common.FileHelper
import json.JsonMapConverter
import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.Logger
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Being an object, its three mutable fields are one copy shared by every caller in the process.
 */
object  EngineConfigHelper {

    private const val TAG = "EngineConfigHelper"
    /**
     * These are key names inside the "engine" object, and LUA is also the value in the sdk section
     * that routes a feature to the lua section.
     */
    private const val SDK = "sdk"
    private const val LUA = "lua"
    const val SDK_SPEECH_TO_TEXT = "speech_to_text"
    private const val LUA_SPEECH_TO_TEXT = "speech_to_text"
    private const val SDK_TEXT_TO_SPEECH = "text_to_speech"
    private const val LUA_TEXT_TO_SPEECH = "text_to_speech"
    private const val SDK_TRANSLATE = "translate"
    private const val LUA_TRANSLATE = "translate"
    /**
     * It has no SDK counterpart: detect_lang is routed by the sdk "translate" value.
     */
    private const val LUA_DETECT_LANG = "detect_lang"

    private const val SDK_TRANSLITERATE = "transliterate"
    private const val LUA_TRANSLITERATE = "transliterate"
    private const val LOCAL_PARAM = "local_param"

    /**
     * Holds the whole parsed response, with its "data" wrapper, and stays null until a load
     * succeeds or after destroy.
     */
    private var currentConfig : JSONObject? = null
    /**
     * Reused by requestConfig for as long as its isValid() returns true.
     */
    private var handler : TranslateHandler?= null
    /**
     * Fixed on first use with the user id of that moment; destroy does not reset it.
     */
    private var cacheFile : File?= null

    /**
     * Each call makes a new IO scope, so the launched job is not tied to the caller and is not
     * cancelled with it.
     */
    internal fun post(block : () -> Unit) = CoroutineScope(Dispatchers.IO).launch() {
        block.invoke()
    }

    /**
     * The response is cached whatever its "code" field holds, but currentConfig is not updated
     * here, so a background refresh only takes effect after destroy or in a new process.
     */
    internal fun doRequestConfigApi(context : Context) : JSONObject? {
        val host = EngineSDK.obtainEnvHandler().obtainEndPoint() + "/config"
        val params = JSONObject().apply {
            put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
            put("network", EngineSDK.obtainAppInfoHandler().obtainNetwork(context))
            put("operator", EngineSDK.obtainAppInfoHandler().obtainOperatorName(context))
            put("ostype", EngineSDK.obtainAppInfoHandler().obtainOsType())
            put("version", EngineSDK.obtainAppInfoHandler().obtainAppVersion())
        }
        // Only a parsed, non-null response overwrites the cache file; a failed request leaves the
        // old file in place.
        return  doRequest(host, params)?.also {
            FileIOUtils.writeFileFromBytesByStream(obtainCacheFile(context).absolutePath, it.toString().toByteArray())
        }
    }

    internal fun obtainCacheFile(context: Context) : File {
        if (cacheFile == null) {
            cacheFile =  File(context.cacheDir, ".lua_engine_${EngineSDK.obtainAppInfoHandler().obtainUserId()}")
        }
        return cacheFile!!
    }

    /**
     * Loads in order: memory, then cache file, then network. A null result leaves currentConfig
     * null, so the next call tries again.
     */
    private suspend fun obtainConfig(application: Application) : JSONObject? {
        if (currentConfig == null) {
            currentConfig = withContext(Dispatchers.IO) {
                val cacheFile = obtainCacheFile(application)
                var config: JSONObject? = null
                if (cacheFile.exists()) {
                    Logger.i(TAG, "obtainConfig in cache")
                    val bytes = FileIOUtils.readFile(cacheFile)
                    if (bytes != null) {
                        Logger.i(TAG, "obtainConfig use cache")
                        try {
                            config = JSONObject(String(bytes))
                        } catch (e: Exception) {
                            Logger.e(TAG, "obtainConfig parse error:" + e.message)
                        }
                    }
                    // A usable cache is returned at once; the config is refreshed in the background
                    if (config != null) {
                        post {
                            doRequestConfigApi(application)
                        }
                    }
                }
                // This branch covers a missing file, an unreadable file and unparsable cache
                // contents.
                if (config == null) {
                    Logger.i(TAG, "obtainConfig in network")
                    config = doRequestConfigApi(application)
                }
                return@withContext config
            }
        }
        return currentConfig
    }

    /**
     * Returns null when the config has no "download" object. Otherwise it always returns the cache
     * path, even when neither the download nor the asset copy produced a file.
     */
    private suspend fun obtainScriptPath(context: Context, config : JSONObject) : String? {
        return config.optJSONObject("download")?.let {
            return@let withContext(Dispatchers.IO) {
                val file_checksum = it.optString("file_checksum")
                LogUtils.i(TAG, "obtainScriptPath fileChecksum:$file_checksum")
                val cacheFile = File(context.cacheDir, ".lua/cache_lua.trans")
                var cacheFileMd5 : String? = null
                if (cacheFile.exists()) {
                    LogUtils.i(TAG, "obtainScriptPath cache exists")
                    // The MD5 is lowercased, but the comparison below is an exact string match
                    // against the config checksum.
                    FileHelper.getFileMd5(cacheFile)?.let { md5 ->
                        cacheFileMd5 = md5.lowercase()
                    }
                    LogUtils.i(TAG, "obtainScriptPath cache file md5:$cacheFileMd5")
                }
                // Downloads again when there is no cached file, its MD5 is unavailable, or it
                // differs from file_checksum. With an empty checksum a cached file never matches,
                // so the script is fetched on every call.
                if (TextUtils.isEmpty(cacheFileMd5) || TextUtils.equals(file_checksum, cacheFileMd5).not()) {
                    val file_url = it.optString("file_url")
                    val response = LuaFetcher.get(file_url, null, false, 10000)
                    LogUtils.i(TAG, "obtainScriptPath response:${response?.code}")
                    var downloaded = false
                    if (response != null && response.isSuccessful) {
                        val bytes = response.body?.bytes()
                        // A body that fails the checksum is discarded rather than written.
                        if (bytes != null && matchesChecksum(bytes, file_checksum)) {
                            if (cacheFile.parentFile == null || cacheFile.parentFile.exists().not()) {
                                cacheFile.parentFile?.mkdirs()
                            }
                            FileHelper.writeBytesToFile(bytes, cacheFile)
                            downloaded = true
                        } else {
                            LogUtils.w(TAG, "obtainScriptPath checksum mismatch")
                        }
                    }
                    // On any failure (no response, HTTP error, null body or checksum mismatch),
                    // the bundled asset "engines.trans" overwrites the cache file.
                    if (!downloaded) {
                        LogUtils.w(TAG, "obtainScriptPath download failed, copy from assets")
                        try {
                            if (cacheFile.parentFile == null || cacheFile.parentFile.exists().not()) {
                                cacheFile.parentFile?.mkdirs()
                            }
                            context.assets.open("engines.trans").use { stream ->
                                FileHelper.writeBytesToFile(stream.readBytes(), cacheFile)
                            }
                            LogUtils.i(TAG, "obtainScriptPath copy from assets success")
                        } catch (e : Exception) {
                            Logger.e(TAG, "obtainScriptPath copy from assets error:${e.message}", e)
                        }
                    }
                }
                return@withContext cacheFile.absolutePath
            }
        }
    }

    /**
     * An empty checksum accepts any bytes. Otherwise each digest byte is masked to 0..255 and
     * printed as two lowercase hex digits, so -1 becomes "ff" and 10 becomes "0a", and the result
     * is compared ignoring case.
     */
    private fun matchesChecksum(bytes: ByteArray, checksum: String): Boolean {
        if (checksum.isEmpty()) {
            return true
        }
        val digest = MessageDigest.getInstance("MD5").digest(bytes)
        val md5 = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return md5.equals(checksum, ignoreCase = true)
    }

    /**
     * Receives the "data" object. For each feature, the lua value is used only when sdk maps that
     * feature to "lua", and "azure" is used otherwise. For example, sdk {"translate":"lua"} with
     * lua {"translate":"x"} gives translate "x"; if lua lacks the key, the result is "azure".
     */
    private fun buildTargetTranslate(config : JSONObject) : TransTargetTranslate {
        val engine = config.optJSONObject("engine")
        val sdk = engine?.optJSONObject(SDK)
        val lua = engine?.optJSONObject(LUA)

        return TransTargetTranslate(
            speech_to_text = if(sdk?.optString(SDK_SPEECH_TO_TEXT) == LUA) lua?.optString(
                LUA_SPEECH_TO_TEXT, null) ?:
            "azure" else "azure",
            text_to_speech = if(sdk?.optString(SDK_TEXT_TO_SPEECH) == LUA)
            lua?.optString(LUA_TEXT_TO_SPEECH, null)
                ?:  "azure" else "azure",
            translate = if(sdk?.optString(SDK_TRANSLATE) == LUA)
            lua?.optString(LUA_TRANSLATE, null)
                ?: "azure" else "azure",
            transliterate = if(sdk?.optString(SDK_TRANSLITERATE) == LUA)
            lua?.optString(LUA_TRANSLITERATE, null)
                ?: "azure" else "azure",
            detect_lang = if (sdk?.optString(SDK_TRANSLATE) == LUA)
            lua?.optString(LUA_DETECT_LANG, null)
                ?: "azure" else "azure"
        )
    }

    /**
     * Forces the next requestConfig to reload the config and rebuild the handler; the cache file
     * path is kept.
     */
    fun destroy() {
        handler = null
        currentConfig = null
    }

    /**
     * needCache only matters when a new handler is built. A still-valid handler is returned as is,
     * whatever needCache is.
     */
    suspend fun requestConfig(application: Application, needCache: Boolean = false) : TranslateHandler? {
        if (handler != null && handler!!.isValid()) {
            return handler
        }
        val config = obtainConfig(application)
        LogUtils.i(TAG, "requestConfig config:$config")
        // The rest of the code reads from "data", so a config without it gives no handler.
        val data = config?.optJSONObject("data")?: return null
        val target = buildTargetTranslate(data)
        // A config without a download section leaves the script path as an empty string.
        val script = obtainScriptPath(application, data).orEmpty()
        handler = withContext(Dispatchers.IO) {
            TranslateHandler.Builder()
                .setNeedCache(needCache)
                .setTarget(target)
                .setScriptFile(script)
                .setTransParamConfig(data.optJSONObject("engine") ?: JSONObject())
                .setApp(application)
                .build().also {
                    // The report HTTP listener is always registered, and the data report module
                    // only when a listener exists.
                    it.registerReportHttpModule(EngineSDK.obtainReportHttpListener())
                    EngineSDK.obtainLuaDataReportListener()?.let { listener ->
                        it.registerDataReportModule(listener)
                    }
                }
        }
        return handler
    }

    /**
     * Returns data.engine.sdk from the same memory, file or network lookup that requestConfig
     * uses.
     */
    suspend fun obtainSDK(application: Application) : JSONObject? {
        val config = obtainConfig(application)
        LogUtils.i(TAG, "obtainSDK config:$config")
        return config?.optJSONObject("data")?.optJSONObject("engine")?.optJSONObject(
            SDK)
    }

    /**
     * Reads memory only and never triggers a load, so it is null before the first successful
     * obtainConfig or after destroy.
     */
    fun requestConfigCache() : JSONObject? {
        return currentConfig
    }

    /**
     * STS接口请求
     * @param business 业务
     * @param provider 服务提供商
     */
    fun requestSTSKey(business : String, provider : String, tokenType : String = "api_key") :StsData? {
        // A key that EngineSTSHelper still holds for this business is returned without a network
        // call.
        EngineSTSHelper.obtainValidApiKey(business)?.let {
            return it
        }
        val host = EngineSDK.obtainEnvHandler().obtainEndPoint() + "/sts"
        val params = JSONObject().apply {
            put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
            put("business", business)
            put("provider", provider)
            put("token_type", tokenType)
        }
        doRequest(host, params)?.let {
            // Only a response with code 0 and a "data" object yields a key; any other outcome
            // returns null.
            if (it.optInt("code") == 0) {
                val data = it.optJSONObject("data")
                if (data != null) {
                    val model = data.toString().let { string ->
                        JsonMapConverter.fromJson(string, StsData::class.java)
                    }
                    // Records the time of the request on the key before it is stored for this
                    // business.
                    model?.requestTime = System.currentTimeMillis()
                    EngineSTSHelper.activeApiKey(business, model ?: return null)
                    return model
                }
            }
        }
        return null
    }

    /**
     * 公共请求方法
     */
    private fun doRequest(url : String, params : JSONObject) : JSONObject? {
        // Posts the params as a JSON string. Both a successful status and a body are needed, and
        // unparsable JSON is logged and returns null.
        val responses = LuaFetcher.post(url, params.toString(), null, false)
        val body = responses?.body
        if (responses?.isSuccessful == true && body != null) {
            try {
                return JSONObject(String(body.bytes()))
            } catch (e : Exception) {
                Logger.e(TAG, e)
            }
            return null
        } else {
            Logger.e(TAG, "doRequest error:${responses?.code}")
        }
        return null
    }
}
