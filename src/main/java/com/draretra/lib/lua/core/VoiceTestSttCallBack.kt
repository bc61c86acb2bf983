package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * STT 回调实现
 *
 * 功能：
 * - 处理识别完成回调，并以 JSON 字符串形式返回结果
 * - 统计识别用量
 *
 * @property startTime 开始识别时间（毫秒）
 * @property callback 回调函数，接收 JSON 格式的识别结果
 */
internal class VoiceTestSttCallBack(
    private val startTime: Long,
    private val serviceScenario: String,
    private val callback: (String) -> Unit,
) : STTCallBack {

    /**
     * 识别完成回调
     *
     * @param result 识别结果，包含引擎和状态码
     */
    override fun onComplete(result: TranslateResponse) {
        System.currentTimeMillis()
        // 构建结果 JSON
        val resultJson: JSONObject = LuaCoreUtils.obtainResultJson {
            // The engine status code (0 is the same condition passed below as the success flag)
            // and the assessment JSON, under "text".
            it.put("code", result.code)
            VoiceTestRecognizerByStreamJson(result)(it)
        }
        
        // 创建追踪信息并添加到结果中
        val track = TransUtil.createTrackFromResponse(
            result.engine  ?: "bing_app",
            TrackConstants.ServiceProviderUsageServiceName.STT,
            TrackConstants.ServiceProviderUsageServiceChargeType.Duration,
            serviceScenario,
            "",
            result.code == 0,
            result.code,
            result.assessmentTime.roundToInt()
        )
        // Usage is tracked by duration, with assessmentTime rounded to the nearest whole value
        // (2.5 becomes 3). A null engine is tracked as bing_app.
        resultJson.put("track", track)
        
        // The callback runs on whichever thread calls onComplete.
        callback.invoke(resultJson.toString())
    }

    /**
     * 请求重新获取 Token
     *
     * @return 总是返回 null
     */
    override fun onRenewToken(): TransAzureConfig? {
        return null
    }
}
