/*
 * Receives a finished recognition result as a TranslateResponse and can hand back a new Azure
 * config when asked. longMode defaults to true unless it is overridden.
 */
package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse

/**
 * <pre>
 * STT 回调
 *
 */
interface STTCallBack {
    /**
     * 语音识别完成回调
     * @param data TranslateResponse
     */
    fun onComplete(data: TranslateResponse)

    /**
     * 给上层提供重新刷新token的接口
     */
    fun onRenewToken(): TransAzureConfig? {
        // An implementer that doesn't override this supplies no new config.
        return null
    }

    /**
     * 是否是长录音
     */
    val longMode: Boolean
        get() = true
}
