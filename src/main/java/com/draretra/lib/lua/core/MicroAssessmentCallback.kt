package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Micro 评测回调实现
 *
 * 功能：
 * - 处理评测就绪回调
 * - 处理评测成功回调
 * - 处理错误回调
 * - 统计评测用量
 *
 * @param serviceScenario 使用场景标识
 * @param callback 业务回调，用于返回 JSON 结果
 * @param onFirstFrame 评测就绪时在主线程执行的回调
 */
internal class MicroAssessmentCallback(
    private val serviceScenario: String,
    private val callback: (String) -> Unit,
    private val onFirstFrame: () -> Unit
) : OnAssessmentCallback {

    /**
     * 评测就绪回调
     */
    override fun onAssessmentReady() {
        LogUtils.i("TranslationApi", "onAssessmentReady")
        // 在主线程中执行就绪回调
        MainScope().launch(Dispatchers.Main) {
            // Exceptions from onFirstFrame are caught and logged, so a failing ready callback
            // cannot break the main-thread coroutine.
            try {
                onFirstFrame()
            } catch (e: Exception) {
                LogUtils.e("TranslationApi", "onAssessmentReady: error in callback", e)
            }
        }
    }

    /**
     * 评测错误回调
     *
     * @param code 错误码
     * @param message 错误信息
     * @param duration 评测时长
     */
    override fun onError(
        code: Int,
        message: String?,
        assessByte: ByteArray?,
        localPath: String?,
        duration: Long
    ) {
        // Only code and message are reported. assessByte, localPath and duration are dropped, and
        // a null message becomes an empty string.
        LogUtils.e("TranslationApi", "onError code:$code message:$message")
        // This JSON is built directly rather than through obtainResultJson and has no track, so
        // failures are not counted as usage.
        val root = JSONObject()
        root.put("code", code)
        root.put("message", message ?: "")
        callback.invoke(root.toString())
    }

    /**
     * 评测成功回调
     *
     * @param voiceData 评测音频数据
     * @param localPath 本地文件路径
     * @param duration 评测时长
     * @param assessmentRes 评测结果 JSON 对象
     * @param assessTime 评测耗时
     */
    override fun onSuccess(
        voiceData: ByteArray,
        localPath: String?,
        duration: Long,
        assessmentRes: JSONObject,
        assessTime: Int
    ) {
        LogUtils.i("TranslationApi", "onSuccess")
        
        // 构建成功结果 JSON
        val successJson = LuaCoreUtils.obtainResultJson {
            it.put("assessment", assessmentRes)
            // localPath may be null. Android's JSONObject.put removes the key for a null value, so
            // voicePath is then absent.
            it.put("voicePath", localPath)
            it.put("duration", duration)
        }
        
        // 创建追踪信息并添加到结果中
        val track = TransUtil.createTrackFromResponse(
            "azure",
            TrackConstants.ServiceProviderUsageServiceName.STT,
            TrackConstants.ServiceProviderUsageServiceChargeType.Duration,
            serviceScenario,
            "",
            true,
            0,
            assessTime
        )
        // A success is always tracked as azure with code 0, and assessTime is the tracked
        // duration.
        successJson.put("track", track)
        
        callback.invoke(successJson.toString())
    }
}
