/*
 * Holds process-wide configuration for the engine. initSDK copies the handlers and listeners from
 * a Builder into private fields, records the app cache directory, and in debug mode picks a speech
 * log path. The obtain* accessors hand these values out, and two of them throw until initSDK has
 * run. Report results pass through an inner listener that adds common fields on a coroutine before
 * forwarding them to the listener supplied by the caller.
 */
package com.draretra.lib.lua.core

import kotlinx.coroutines.GlobalScope
import android.app.Application
import android.util.Log
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.log.ILogger
import com.draretra.lib.lua.log.LogUtils
import java.io.File
import kotlinx.coroutines.launch

object EngineSDK {

    /**
     * Stays null until initSDK runs; obtainEnvHandler throws a RuntimeException while it is null,
     * and so does obtainAppInfoHandler for appInfoHandler.
     */
    private var envHandler: EngineEnvHandler? = null
    internal var appInfoHandler: AppInfoHandler? = null
    private var serviceTrackListener: ServiceTrackListener? = null
    private var luaDataReportListener: LuaDataReportListener? = null
    private var logger: ILogger? = null

    /**
     * Set only when debug mode is on; otherwise obtainMsSpeechLogPath returns null.
     */
    private var msSpeechLogPath: String? = null
    private var cacheFileDir:File? = null

    internal var reportHttpListener: LuaReportHttpListener? = null
    /**
     * Handed out by obtainReportHttpListener in place of the caller's listener, so every report
     * gets the shared fields added first.
     */
    private val innerReportHttpListener = object : LuaReportHttpListener {
        override fun onExecute(result: Map<*, *>) {
            // Runs on a coroutine so onExecute returns without waiting for the config cache
            // request.
            GlobalScope.launch {
                try {
                    // Works on a copy, leaving the incoming map untouched; keys named type or
                    // lua_version that are already present are overwritten.
                    val map = result.toMutableMap()
                    map["type"] = "translate"
                    map["lua_version"] = TranslateControl.getLuaVersion()
                    // The operator fields are added only when an Application is available; if
                    // appInfoHandler is null, both keys are still put with null values.
                    TranslationApi.obtainApp()?.let { app ->
                        map["mobile_operator"] = appInfoHandler?.obtainOperatorName(app)
                        map["operator_country"] = appInfoHandler?.obtainNetwork(app)
                    }
                    // engine_config is added, in its string form, only when a cached config
                    // exists.
                    val engineConfig = EngineConfigHelper.requestConfigCache()
                    if (engineConfig != null) {
                        map["engine_config"] = engineConfig.toString()
                    }
                    // If no listener was given through the Builder, the enriched map is dropped.
                    reportHttpListener?.onExecute(map)
                } catch (e: Exception) {
                    LogUtils.e("EngineSDK", "report error", e)
                }
            }
        }
    }


    /**
     * Collects optional settings for initSDK. Each setter returns the builder for chaining, and
     * the getters are read-only from outside. Values never set stay null, and debugMode stays
     * false.
     */
    class Builder {

        var envHandler: EngineEnvHandler? = null
            private set

        var appInfoHandler: AppInfoHandler? = null
            private set

        var serviceTrackListener: ServiceTrackListener? = null
            private set

        var logger: ILogger? = null
            private set

        var dataReportListener: LuaDataReportListener? = null
            private set

        var msSpeechLogPath: String? = null
            private set

        var reportHttpListener: LuaReportHttpListener? = null
            private set

        var debugMode = false
            private set

        fun setEnvHandler(envHandler: EngineEnvHandler): Builder {
            this.envHandler = envHandler
            return this
        }

        fun setAppInfoHandler(appInfoHandler: AppInfoHandler): Builder {
            this.appInfoHandler = appInfoHandler
            return this
        }

        fun setDebugMode(debugMode: Boolean): Builder {
            this.debugMode = debugMode
            return this
        }

        fun setMsSpeechLogPath(msSpeechLogPath: String): Builder {
            this.msSpeechLogPath = msSpeechLogPath
            return this
        }

        fun setServiceTrackListener(serviceTrackListener: ServiceTrackListener): Builder {
            this.serviceTrackListener = serviceTrackListener
            return this
        }

        fun setLogger(logger: ILogger): Builder {
            this.logger = logger
            return this
        }

        fun setLuaDataReportListener(listener: LuaDataReportListener): Builder {
            this.dataReportListener = listener
            return this
        }

        fun setLuaReportHttpListener(reportHttpListener: LuaReportHttpListener): Builder {
            this.reportHttpListener = reportHttpListener
            return this
        }


    }

    /**
     * Must run before obtainEnvHandler or obtainAppInfoHandler. A second call replaces every
     * handler and listener with the new builder's values, including nulls.
     */
    fun initSDK(application: Application, builder: Builder) {
        TranslationApi.initApp(application)

        envHandler = builder.envHandler
        appInfoHandler = builder.appInfoHandler
        reportHttpListener = builder.reportHttpListener
        serviceTrackListener = builder.serviceTrackListener
        luaDataReportListener = builder.dataReportListener
        logger = builder.logger

        cacheFileDir = application.cacheDir

        if (builder.debugMode) {
            // A path from the builder wins; otherwise the path is built from the package name, so
            // package a.b gives /sdcard/Android/data/a.b/cache/ms_speech_log.log.
            msSpeechLogPath = builder.msSpeechLogPath ?: File("/sdcard/Android/data/" + application.packageName + "/cache/", "ms_speech_log.log").absolutePath
            Log.i("EngineSDK", "initSDK msSpeechLogPath: $msSpeechLogPath")
        }
    }

    fun obtainAppInfoHandler(): AppInfoHandler = appInfoHandler ?: throw RuntimeException("please init EngineSDK first")

    fun obtainCacheDir(): File? = cacheFileDir

    fun obtainEnvHandler(): EngineEnvHandler = envHandler ?: throw RuntimeException("please init EngineSDK first")

    fun obtainLogger(): ILogger? = logger

    fun obtainMsSpeechLogPath(): String? = msSpeechLogPath

    /**
     * Returns null when no listener was set.
     */
    fun obtainServiceTrackListener() = serviceTrackListener

    /**
     * Always returns the inner wrapper, never the builder's listener, so it is non-null even when
     * none was set.
     */
    fun obtainReportHttpListener(): LuaReportHttpListener = innerReportHttpListener

    fun obtainLuaDataReportListener(): LuaDataReportListener? = luaDataReportListener

}
