/*
 * Builds a fresh table on every call, ignoring its arguments. The app name is sent as app_id, os
 * is always android, and the user id, app name and version are read from EngineSDK's app info
 * handler.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.core.EngineSDK

/**
 * 获取用户信息 user_id app_id os version
 */
class LuaUserInfo : LuaMethodHandler {

    override fun onExecute(values: Array<out LuaValue>?): LuaValue {
        return LuaValue(
            mapOf(
                "user_id" to EngineSDK.obtainAppInfoHandler().obtainUserId(),
                "app_id" to EngineSDK.obtainAppInfoHandler().obtainAppName(),
                "os" to "android",
                "version" to EngineSDK.obtainAppInfoHandler().obtainAppVersion()
            )
        )
    }
}
