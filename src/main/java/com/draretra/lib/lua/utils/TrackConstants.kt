/*
 * Groups string labels for service names and charge types in companion objects, read for example
 * as TrackConstants.ServiceProviderUsageServiceChargeType.Times.
 */
package com.draretra.lib.lua.utils

object TrackConstants {
    class ServiceProviderUsageServiceName {
        companion object {
            /**
             * Each label is a var, so any code can reassign it and every later read sees the new
             * string.
             */
            var SMS = "SMS"
            var Translate = "Translate"  // 翻译
            var STT = "STT"  // 语音转文本
            var TTS = "TTS"  // 文本转语音
            /**
             * Property names use underscores where the stored value has a space, so Audio_Call
             * holds "Audio Call".
             */
            var Audio_Call = "Audio Call"  // 音频通话
            var Video_Call = "Video Call"  // 视频通话
            var Local_Recording = "Local Recording"  // 本地录制
            var Audio_Cloud_Recording = "Audio Cloud Recording"  // 音频云录
            var Recording = "Recording"  // 云录制
            var Live_Streaming = "Live Streaming"  // 云直播
            var Video_Cloud_Recording = "Video Cloud Recording"  // 视频云录
            var SES = "SES"  // 邮件服务
            var PhoneVerify = "PhoneVerify"  // 短信验证
            var Moderation = "Moderation"  // 图片视频鉴定
            var Detection = "Detection"  // 人脸识别
            var Maps = "Maps"  // 地图服务
            var OCR = "OCR"  // 光学文字识别
            var Whiteboard = "Whiteboard"  // 白板
        }
    }

    class ServiceProviderUsageServiceChargeType {
        companion object {
            var Times = "Times"  // 计费方式（次数）
            var Duration = "Duration"  // 计费方式（时长）
            var Characters = "Characters"  // 计费方式（字数）
        }
    }
}
