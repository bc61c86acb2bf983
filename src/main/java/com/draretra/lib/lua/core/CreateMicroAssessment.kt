package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.log.LogUtils
import org.json.JSONObject

/**
 * 创建并启动 Microsoft 语音评测
 *
 * 功能：
 * - 检查 STS 凭证
 * - 创建评测实例
 * - 启动评测监听
 * - 返回评测实例供调用方管理
 *
 * @param sts STS 凭证（必需）
 * @param callback 业务回调
 * @param language 评测语言
 * @param text 评测文本
 * @param serviceScenario 使用场景标识
 * @param onFirstFrame 评测就绪回调
 * @return 创建的评测实例，失败返回 null
 */
internal suspend fun createMicroAssessment(
    sts: StsData?,
    callback: (String) -> Unit,
    language: String,
    text: String?,
    serviceScenario: String,
    onFirstFrame: () -> Unit
): MicroPronAssessment? {
    // A missing credential is reported through the callback as code -1 and null is returned, so
    // callers need not report it again.
    if (sts == null) {
        LogUtils.e("TranslationApi", "startMicroAssessment: sts is null")
        val errorJson = JSONObject()
        errorJson.put("code", -1)
        errorJson.put("message", "sts is null")
        callback.invoke(errorJson.toString())
        return null
    }

    try {
        val assessment = MicroPronAssessment(sts.token, sts.region, language)
        LogUtils.i("TranslationApi", "startMicroAssessment: assessment created ${assessment.hashCode()}")
        
        assessment.startRecognizer(
            text, 
            false, 
            MicroAssessmentCallback(serviceScenario, callback, onFirstFrame)
        )
        // The caller owns the returned instance and must manage it, because this function keeps no
        // reference.
        return assessment
    } catch (e: Exception) {
        // Failures in construction or startRecognizer give the same code -1 shape, with the
        // exception message appended.
        LogUtils.e("TranslationApi", "startMicroAssessment: error creating assessment", e)
        val errorJson = JSONObject()
        errorJson.put("code", -1)
        errorJson.put("message", "create assessment failed: ${e.message}")
        callback.invoke(errorJson.toString())
        return null
    }
}
