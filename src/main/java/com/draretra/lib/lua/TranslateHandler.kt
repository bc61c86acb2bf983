/*
 * Loads a script file into an engine description and, only if that load succeeds, sets up the
 * `TranslateControl` object with the script data and the builder's settings. The handler itself
 * keeps only `engineInfo`; every public method simply forwards to the matching call on
 * `TranslateControl`, so state beyond that field lives there and not in the handler. Callers make
 * one through `Builder`, then check `isValid()` before relying on the forwarded translation,
 * speech and cache calls.
 */
package com.draretra.lib.lua

import android.app.Application
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineDecryptHelper
import com.draretra.lib.lua.core.EngineInfo
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger
import org.json.JSONObject
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * The constructor is private, so instances come only from `Builder.build()` through the secondary
 * constructor.
 */
class TranslateHandler private constructor(
    translate: TransTargetTranslate?,
    scriptPath: String,
    application: Application,
    paramConfig: JSONObject,
    needCache: Boolean,
    listener: LuaGlobalErrorListener?
) {

    /**
     * The `!!` calls throw a NullPointerException when `setApp` or `setTransParamConfig` was never
     * called. A missing script path does not throw here: `toString()` turns null into the text
     * "null", which the init block then tries to open as a file.
     */
    private constructor(builder: Builder) : this(
        builder.getTransTarget(),
        builder.getScriptPath().toString(),
        builder.getApp()!!,
        builder.getTransParamConfig()!!,
        builder.isNeedCache(),
        builder.getGlobalErrorListener()
    )

  companion object {
  const val TAG = "LuaBridge-"
  }

  /**
   * Stays null when the script could not be read or decoded; `isValid()` reports exactly this.
   */
  private var engineInfo: EngineInfo? = null

  /**
   * Opens the file at `scriptPath` and passes the stream to `EngineDecryptHelper.decodeEngine`.
   * Any exception, such as a missing file, is logged and turns the result into null instead of
   * escaping the constructor.
   */
  init {
    engineInfo = with(TAG) {
      Logger.i(this, "initialization")
      return@with try {
        val input: InputStream = FileInputStream(scriptPath)
        EngineDecryptHelper.decodeEngine(input)
      } catch (e: Exception) {
        Logger.e(this, e)
        null
      }
    }
    // `TranslateControl.initialization` runs only with a loaded engine. On failure only a warning
    // is logged, and the handler is still built, so later forwarded calls reach `TranslateControl`
    // without this handler having set it up.
    this.engineInfo?.let {
      LogUtils.i(TAG, "init engine info:${it.version.toInt()}")
      TranslateControl.initialization(translate, it.scriptData , application, paramConfig, needCache, listener)
    } ?: LogUtils.w(TAG, "init error because engine load failure")
  }

    fun doDetectLanguage(text: String, scene: String): String =
        TranslateControl.doDetectLanguage(text, scene)

    /**
     * `isTransLit` defaults to false, so callers that leave it out get the plain translation path.
     */
    fun doTranslate(text: String, source: String, pTarget: String, transTs: Long,isTransLit:Boolean = false): TranslateResponse? =
        TranslateControl.doTranslate(text, source, pTarget, transTs,isTransLit)

    fun doSpeechToText(audioContent: String, language: String, duration: Int) =
        TranslateControl.doSpeechToText(audioContent, language, duration)

    fun assessBeta(content: String, language: String, stream: FileInputStream, callback: STTCallBack) =
        TranslateControl.assessBeta(content, language, stream, callback)

    fun doExecutionFunction(method: String) = TranslateControl.doExecutionFunction(method)

    fun release() = TranslateControl.release()

    /**
     * Because this is a suspend function, it must be called from a coroutine or another suspend
     * function.
     */
    suspend fun doTextToSpeech(
        content: String,
        language: String,
        ignore: Boolean,
        roleName: String? = null,
        speed: Double = 0.0,
        engine: String = "",
    ) =  TranslateControl.doTextToSpeech(content, language, ignore, roleName, speed, engine)

    fun stopStt4Live() = TranslateControl.stopStt4Live()

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) = TranslateControl.registerDataReportModule(dataReportListener)

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) = TranslateControl.registerReportHttpModule(listenerLuaReport)

    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(language: String?, type: DATA_TYPE, callback: STTCallBack) = TranslateControl.translate4LiveWithMicrophone(language, type, callback)

    fun translate4Live(language: String?, data: ByteArray, callback: STTCallBack) = TranslateControl.translate4Live(language, data, callback)

    fun translate4Live(language: String?, inputStream: InputStream, callback: STTCallBack) =
        TranslateControl.translate4Live(language, inputStream, callback)

    fun getSttEngine(): STTEngine = TranslateControl.getSttEngine()

    fun getWordBoundaryCacheMap(text:String,target:String): Map<Long, TransWordBoundary>? = TranslateControl.getWordBoundaryCacheMap(text,target)

    /**
     * True only when the script was loaded in `init`; that is also the only case in which this
     * handler called `TranslateControl.initialization`.
     */
    fun isValid() = engineInfo != null

    val luaVersion: String
        get() = TranslateControl.getLuaVersion()

    fun refreshToken(token: String, region: String) = TranslateControl.refreshToken(token, region)

    fun clearCache() = TranslateControl.clearCache()

    fun hasToken() = TranslateControl.hasToken()

    val engineConfig: String
        get() = TranslateControl.getEngineConfig()

    fun obtainCacheAbsolutePath() = TranslateControl.obtainCacheAbsolutePath()

    fun obtainCurrentAudioPath() = TranslateControl.obtainCurrentAudioPath()

    fun doTransliterate(text: String, target: String) = TranslateControl.doTransliterate(text,target)

    fun obtainDirCacheSize() = TranslateControl.obtainDirCacheSize()

    fun obtainDelimiter() = TranslateControl.obtainDelimiter()

    /**
     * Collects settings before construction. `needCache` defaults to true and `debug` to false; of
     * these fields, only `debug` is not passed on by the secondary constructor.
     */
    class Builder {
        private var app: Application? = null
        private var transTarget: TransTargetTranslate? = null
        private var transParamConfig: JSONObject? = null
        private var scriptPath: String? = null
        private var debug: Boolean = false
        private var needCache: Boolean = true
        private var globalErrorListener : LuaGlobalErrorListener?=null

        fun setApp(app: Application) = apply { this.app = app }
        fun setTarget(transTarget: TransTargetTranslate) = apply { this.transTarget = transTarget }
        fun setTransParamConfig(transParamConfig: JSONObject) = apply {
            this.transParamConfig = transParamConfig
        }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun setNeedCache(isNeedCache: Boolean) = apply {
            this.needCache = isNeedCache
        }

        fun getApp() = app
        fun getDebug() = debug
        fun getTransParamConfig() = transParamConfig
        fun getTransTarget() = transTarget
        fun getScriptPath() = scriptPath
        fun isNeedCache() = needCache
        fun setScriptFile(path: String) = apply { this.scriptPath = path }

      fun getGlobalErrorListener() = globalErrorListener

      fun setLuaGlobalErrorListener(globalErrorListener: LuaGlobalErrorListener) = apply { this.globalErrorListener = globalErrorListener }

      // Construction runs the init block at once, including the synchronous file read and decode
      // on the calling thread.
      fun build() = TranslateHandler(this)
    }

}
