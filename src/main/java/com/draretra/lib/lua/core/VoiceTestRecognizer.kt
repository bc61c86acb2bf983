package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessV3
import java.io.InputStream

/**
 * 语音识别器处理函数
 *
 * 功能：
 * - 创建 Microsoft 语音评测实例
 * - 执行语音识别评测
 *
 * @param text 识别文本
 * @param lang 语言代码
 * @param stream 音频流
 * @param startTime 开始时间（毫秒）
 * @param serviceScenario 使用场景标识
 * @param callback 回调函数
 */
internal suspend fun startVoiceTestRecognizer(
    text: String,
    lang: String,
    stream: InputStream,
    startTime: Long,
    serviceScenario: String,
    callback: (String) -> Unit
) {
    // A new instance is created on every call, so successive tests share no recognizer state.
    val microSoft = MicroSoft4PronAssessV3()
    // serviceScenario reaches the callback only to label the usage track.
    microSoft.startPron(text, lang, stream,
        VoiceTestSttCallBack(startTime, serviceScenario, callback)
    )
}
