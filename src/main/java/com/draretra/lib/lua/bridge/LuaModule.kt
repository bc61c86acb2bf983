/*
 * Exposes native helpers to Lua scripts by registering handler objects on a LuaContext under fixed
 * "htmodule_" names. init stores the config and error listener, then injects the base set of
 * modules. The report modules are registered through their own calls. Every registration passes
 * through registerMethod, which records each name that succeeded in one shared set.
 * unregisterMethods later walks that set to remove the names from a context and then empties it.
 */
package com.draretra.lib.lua.bridge

import android.text.TextUtils

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler

import com.draretra.lib.lua.bridge.module.LuaBase64Decode
import com.draretra.lib.lua.bridge.module.LuaBase64Encode
import com.draretra.lib.lua.bridge.module.LuaCacheExists
import com.draretra.lib.lua.bridge.module.LuaCacheRead
import com.draretra.lib.lua.bridge.module.LuaCacheRemove
import com.draretra.lib.lua.bridge.module.LuaCacheWrite
import com.draretra.lib.lua.bridge.module.LuaConfig
import com.draretra.lib.lua.bridge.module.LuaDataReport
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaDecryptReport
import com.draretra.lib.lua.bridge.module.LuaEncryptReport
import com.draretra.lib.lua.bridge.module.LuaEndPoint
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaHash
import com.draretra.lib.lua.bridge.module.LuaHttp
import com.draretra.lib.lua.bridge.module.LuaHttpHeadersModule
import com.draretra.lib.lua.bridge.module.LuaLog
import com.draretra.lib.lua.bridge.module.LuaReport
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.bridge.module.LuaUUID
import com.draretra.lib.lua.bridge.module.LuaUrlEncoder
import com.draretra.lib.lua.bridge.module.LuaUserInfo
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

object LuaModule {

    const val TAG = "LuaBridge-"
    private var mGlobalErrorListener: LuaGlobalErrorListener? = null
    /**
     * Kept so that the LuaConfig built during injection receives it; each init call replaces it.
     */
    private var mTransParamConfig: JSONObject? = null
    // Every name registered on a context, for unregisterMethods.
    private val registeredMethods = mutableSetOf<String>()

    /**
     * 注册base模块
     *
     */
    private fun injectBaseModule(mContext: LuaContext) {
        Logger.i(TAG, "injectBaseModule() 注入基础模块")
        // Lua scripts call each helper by the key given here, so renaming a key breaks any script
        // that uses the old name.
        registerModule(mContext, "htmodule_base64_decode", LuaBase64Decode())
        registerModule(mContext, "htmodule_base64_encode", LuaBase64Encode())
        registerModule(mContext, "htmodule_log", LuaLog())
        registerModule(mContext, "htmodule_uuid", LuaUUID())
        // Receives the value init stored just before injection, which is null when init was given
        // null.
        registerModule(mContext, "htmodule_config", LuaConfig(mTransParamConfig))

        // Goes straight to registerMethod, so no registerModule log line is written, but the name
        // is still recorded for unregistering.
        registerMethod(mContext, "htmodule_http", LuaHttp(null))
        registerModule(
            mContext, "htmodule_cache_exists", LuaCacheExists()
        )
        registerModule(mContext, "htmodule_cache_del", LuaCacheRemove())
        registerModule(mContext, "htmodule_cache_get", LuaCacheRead())
        registerModule(mContext, "htmodule_cache_set", LuaCacheWrite())

        //注册埋点加密解密方法
        registerModule(mContext, "htmodule_data_encrypt", LuaEncryptReport())
        registerModule(mContext, "htmodule_data_decrypt", LuaDecryptReport())
        registerModule(mContext, "htmodule_hash", LuaHash())
        registerModule(mContext, "htmodule_urlencoder", LuaUrlEncoder())
        registerModule(mContext, "htmodule_endpoint", LuaEndPoint())
        registerModule(mContext, "htmodule_user_info", LuaUserInfo())
        registerModule(mContext, "htmodule_http_headers", LuaHttpHeadersModule())
    }

    private fun registerMethod(
        luaContext: LuaContext,
        method: String?,
        handler: LuaMethodHandler
    ): Boolean {
        Logger.i(TAG, "registerMethod name:$method")
        try {
            // TextUtils.isEmpty is true for both null and "", so a blank name returns false
            // without touching the context, and method!! below cannot fail.
            if (TextUtils.isEmpty(method)) {
                return false
            }
            luaContext.registerMethod(method, handler)
            // The name is recorded only after the context accepted it; because this is a set,
            // registering the same name twice keeps one entry.
            registeredMethods.add(method!!)
            return true
        } catch (e: Exception) {
            // Any exception from the context is logged and turned into false; none of the callers
            // in this object read the returned value.
            Logger.e(TAG, e)
            return false
        }
    }

    /**
     * 初始化函数
     */
    @Synchronized
    fun init(
        luaContext: LuaContext,
        mTransParamConfig: JSONObject?,
        mGlobalErrorListener: LuaGlobalErrorListener?
    ) {
        // Both fields are assigned before injectBaseModule runs, because building LuaConfig reads
        // mTransParamConfig.
        this.mTransParamConfig = mTransParamConfig
        this.mGlobalErrorListener = mGlobalErrorListener
        injectBaseModule(luaContext)
    }

    /**
     *
     *注册Lua数据上报模块
     */
    fun registerDataReportModule(mContext: LuaContext, reportListener: LuaDataReportListener) {
        // init does not call this, so it must be called separately; the name is recorded like the
        // base modules and is removed by unregisterMethods.
        registerMethod(
            mContext, "htmodule_data_report",
            LuaDataReport(reportListener)
        )
    }

    fun registerModule(mContext: LuaContext, key: String, clazz: LuaMethodHandler) {
        Logger.i(TAG, "registerModule()  key:" + key + " clazz:" + clazz)
        registerMethod(mContext, key, clazz)
    }

    /**
     * 注册上报模块
     *
     */
    fun registerReportHttpModule(
        mContext: LuaContext,
        listenerLuaReport: LuaReportHttpListener
    ) {
        Logger.i(TAG, "registerModule()")
        registerMethod(
            mContext, "htmodule_report",
            LuaReport(listenerLuaReport)
        )
    }

    /**
     * 反注册
     *
     */
    fun unregisterMethods(mContext: LuaContext) {
        // The set is shared by every context this object registered on, so all recorded names are
        // unregistered from the context passed in. Clearing the set afterwards makes a second call
        // do nothing.
        registeredMethods.forEach { mContext.unRegisterMethod(it, null) }
        registeredMethods.clear()
    }

}
