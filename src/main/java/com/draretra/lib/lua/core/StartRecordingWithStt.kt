package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import java.io.File

/**
 * 使用 STT（语音识别）开始录音
 *
 * 功能：
 * - 调用 Microsoft 语音识别录音功能
 * - 通过回调返回录音状态和结果
 *
 * @param sttInstance STT 实例
 * @param path 录音文件路径
 * @param startRecordCallback 开始录音回调
 * @param recordingCallback 录音过程回调，返回识别文本或状态信息
 * @param failureCallback 失败回调，返回错误信息
 */
internal suspend fun startRecordingWithStt(
    sttInstance: MicroSoftSpeechWithMicPhoneTask,
    path: File,
    startRecordCallback: () -> Unit,
    recordingCallback: (String) -> Unit,
    failureCallback: (String) -> Unit,) {
    // 开始录音识别
    sttInstance.request(
        path.absolutePath,
        startRecordCallback,
        recordingCallback,
        failureCallback
    )
}
