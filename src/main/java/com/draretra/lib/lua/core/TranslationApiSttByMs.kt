/*
 * Decodes a recorded AAC file to WAV and runs speech recognition through SpeechRequest with
 * MicroSoftSpeechTask, after converting the language to a BCP locale. Channel and sample rate come
 * from the decoder after decoding. The lambda given to request builds a JSON token and region from
 * EngineConfigHelper each time it is invoked. Any exception raised here comes back as a response
 * instead of being thrown.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechTask
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.speech.SpeechRequest
import com.draretra.lib.lua.utils.AACDecoder
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.json.JSONObject

private const val TAG = "TranslationApi"

internal suspend fun sttByMsResponse(voicePath: String, language: String): TranslateResponse {
    val translateResponse = TranslateResponse()
    try {
        val aacDecoder = AACDecoder()
        val bytes = aacDecoder.decode(File(voicePath))
        val wavBytes = WavMergeUtil.pcmToWav(bytes, aacDecoder.channel, aacDecoder.sampleRate)
        // The WAV bytes are wrapped in an in-memory stream, so nothing is written back to disk.
        val inputStream: InputStream = ByteArrayInputStream(wavBytes)
        LogUtils.i(TAG, "sttByMS before language:${language}")
        val locale = TransUtil.convertBCPLanguage(language)
        LogUtils.i(TAG, "sttByMS use language:${locale}")
        return SpeechRequest().setLanguage(locale)
            .setVoiceStream(inputStream)
            .setSampleRate(aacDecoder.sampleRate)
            .setChannel(aacDecoder.channel)
            .request(MicroSoftSpeechTask::class.java) {
                // A missing STS key gives empty token and region strings here rather than an
                // error.
                val onTokenRenew = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")
                LogUtils.i(TAG, "doVoiceTestRecognizer onRenewToken:${onTokenRenew}")
                val result = JSONObject()
                try {
                    result.put("token", onTokenRenew?.token ?: "")
                    result.put("region", onTokenRenew?.region ?: "")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "", e)
                }
                return@request result
            }
    } catch (e: Exception) {
        LogUtils.e(TAG, "", e)
        // Failures are returned in the response with code -1 and the exception message, so callers
        // must check code.
        translateResponse.code = -1
        translateResponse.errorMessage = e.message
        return translateResponse
    }
}
