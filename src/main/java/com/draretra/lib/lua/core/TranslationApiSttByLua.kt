/*
 * Decodes a recorded AAC file to PCM, wraps it as WAV, base64-encodes it and hands it to the
 * handler's speech-to-text call. The decoder's channel and sample rate are read only after decode
 * has run.
 */
package com.draretra.lib.lua.core

import android.util.Base64
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.AACDecoder
import com.draretra.lib.lua.utils.WavMergeUtil
import java.io.File

internal suspend fun sttByLuaResponse(voicePath: String, handler: TranslateHandler, language: String, duration: Int): TranslateResponse? {
    val aacDecoder = AACDecoder()
    val bytes = aacDecoder.decode(File(voicePath))
    val wavBytes = WavMergeUtil.pcmToWav(bytes, aacDecoder.channel, aacDecoder.sampleRate)
    val base64Audio =
        Base64.encodeToString(wavBytes, Base64.DEFAULT).replace("\n", "")
    return handler.doSpeechToText(base64Audio, language, duration)
}
