/*
 * Holds one process-wide LuaContext, created lazily from the Application, and passes script
 * execution and module registration to LuaCallMethod and LuaModule using that context. init sets
 * up the safe executor, modules, call methods and an exception handler, runs an optional startup
 * script, and then sets the init flag. onDestroy clears the flag and unregisters methods, so a
 * later init repeats the setup on the same context.
 */
package com.draretra.lib.lua

import android.app.Application

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.LuaModule
import com.draretra.lib.lua.bridge.LuaSafeExecutor
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

class LuaBridge private constructor(private var app: Application) {
    /**
     * The context is created on first access by any method, not only by init.
     */
    private val luaContext by lazy { LuaContext.create(app) }

    @Volatile
    private var init = false // Lua环境是否初始化

    companion object {
        private const val TAG = "LuaBridge-"

        @Volatile
        private var instance: LuaBridge? = null

        /**
         * This uses double-checked locking. The app argument is used only when the instance is
         * first created, and later calls return the existing instance.
         */
        fun getInstance(app: Application) =
            instance ?: synchronized(this) {
                instance ?: LuaBridge(app).also { instance = it }
            }

        /**
         * Returns null until getInstance has been called at least once.
         */
        fun obtainInstance() = instance
    }

    fun executeMethod(method: String, vararg args: Any?): LuaValue? {
        return LuaCallMethod.executeMethod(luaContext, method, *args)
    }

    fun executeScript(script: String): LuaValue? {
        Logger.i(TAG, "LuaBridge#executeScript()")
        return LuaCallMethod.executeScript(luaContext, script)
    }

    fun getConfigForAzure(): TransAzureConfig? {
        return LuaCallMethod.obtainAzureEndPoint(luaContext)
    }

    fun init(
        transParamConfig: JSONObject?,
        script: String?,
        cacheModel: KVCacheModel?,
        listener: LuaGlobalErrorListener?
    ) {
        Logger.i(TAG, "LuaBridge#init() app:$app transParamConfig:$transParamConfig")
        // Calls after a successful init do nothing, and their arguments are ignored, until
        // onDestroy clears the flag.
        if (!init) {
            // 初始化安全执行器
            LuaSafeExecutor.initialize()

            LuaModule.init(luaContext, transParamConfig, listener)

            LuaCallMethod.init(app, cacheModel, listener)

            // Lua errors are logged and then forwarded to the listener as a Throwable. With a null
            // listener they are only logged.
            luaContext.onException { e ->
                Logger.w(TAG, "lua error:$e")
                listener?.onError(Throwable(e))
            }

            // The script runs after the modules are registered, so it can call them. The flag is
            // set only after the script returns.
            if (script != null) {
                executeScript(script)
            }

            init = true
            Logger.i(TAG, "LuaBridge initialized with safe executor")
        }
    }


    fun obtainLuaContext() = luaContext

    fun onDestroy() {
        // The flag is cleared, but the same luaContext is kept and reused by the next init.
        init = false
        Logger.i(TAG, "LuaBridge#onDestroy() init = $init")
        LuaModule.unregisterMethods(luaContext)
    }

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        LuaModule.registerDataReportModule(luaContext, dataReportListener)
    }

    fun registerModule(module: String, clazz: LuaMethodHandler) {
        LuaModule.registerModule(luaContext, module, clazz)
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        LuaModule.registerReportHttpModule(luaContext, listenerLuaReport)
    }
}
