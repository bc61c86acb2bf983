/*
 * Exposes translation, speech-to-text, text-to-speech, transliteration and
 * pronunciation-assessment calls as one singleton, all built on the Application stored by initApp.
 * Most methods follow one path: askConfig gets a TranslateHandler from EngineConfigHelper, then a
 * request helper runs on Dispatchers.IO and returns a response. A response with code 0 becomes
 * result JSON through LuaCoreUtils.obtainResultJson; any other result becomes an error JSON
 * carrying the code. A "track" object from TransUtil.createTrackFromResponse is then attached and
 * the JSON is returned as a string. initApp must run first, because askConfig throws otherwise.
 * Recording and assessment return task objects that callers hand back to the matching stop method.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import android.util.Log
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.LanguagesJudge
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 对外提供翻译接口和工具支持
 */
object TranslationApi {

    /**
     * Log tag used by both LogUtils and android.util.Log calls in this object.
     */
    private val TAG = "TranslationApi"
    private val TTS_SOURCE_TEXT_MAX_LENGTH = 100
    private val TRANSLITERATE_LENGTH = 60
    /**
     * Code reported in error JSON and tracking whenever the request produced no response object at
     * all.
     */
    private val DEFAULT_ERROR_CODE = -1

    /**
     * Null until initApp runs; read by askConfig, doSpeakToText and stopMicroAssessment.
     */
    private var app: Application? = null

    /**
     * 获取SDK初始化后初始化的app
     * @return Application
     */
    fun obtainApp() = app

    /**
     * 获取sdk最新配置
     * @param refresh 是否重新请求配置
     * @return TranslateHandler
     */
    suspend fun askConfig(refresh: Boolean = false): TranslateHandler? {
        // Every method that reaches askConfig inherits this exception when initApp was never
        // called.
        val uApp = app ?: throw RuntimeException("please init EngineSDK first")
        // With the default refresh=false, callers pass no argument and EngineConfigHelper decides
        // whether to reuse its config.
        return EngineConfigHelper.requestConfig(uApp, refresh)
    }

    /**
     * 初始化SDK
     * @param application 在Application中初始化SDK
     */
    fun initApp(application: Application) {
        // Has no guard, so a later call replaces the stored Application.
        app = application
    }

    /**
     * 通麦克风进行语音转文字
     * @param language 语言类型
     * @param onStart 录制开始回调
     * @param onRecording 录制监听回调
     * @param onError 录制回调异常
     * @return MicroSoftSpeechWithMicPhoneTask
     */
    fun startRecordWithSTT(language: String,
                           onStart: () -> Unit,
                           onRecording: (String) -> Unit,
                           onError: (String) -> Unit): MicroSoftSpeechWithMicPhoneTask {

        // The file name is unique per millisecond, so two starts in the same millisecond would
        // share one cache file.
        val file = File(EngineSDK.obtainCacheDir(),"voice_record_${System.currentTimeMillis()}")
        // The task is built before the coroutine starts, so the caller receives it at once and can
        // pass it to stopRecordWithSTT even before recording has begun.
        val task = MicroSoftSpeechWithMicPhoneTask(language)

        // Each call creates a fresh scope that is not tied to any lifecycle. Recording therefore
        // starts asynchronously, and onStart can fire after this method returns.
        CoroutineScope(Dispatchers.IO).launch {
            startRecordingWithStt(task,file,onStart,onRecording,onError)
        }

        return task
    }

    /**
     * 停止通麦克风的语音转文字
     * @param request 录制任务，由startRecordWithSTT()执行得到
     * @param onResult 返回录制监听结果
     */
    fun stopRecordWithSTT(
        request: MicroSoftSpeechWithMicPhoneTask,
        onResult: (String, String?) -> Unit
    ) {
        // The final recognition result reaches the caller only through onResult, delivered by the
        // task.
        request.stop(onResult)
    }

    /**
     * 开启发音测试
     * @param text 测试内容
     * @param language 语言类型，参照startRecordWithSTT()
     * @param serviceScenario 使用场景标识
     * @param onResult 返回测试结果
     * @param onFirstFrame 评测就绪回调
     */
    suspend fun startMicroAssessment(text:String?,
                                     language: String,
                                     serviceScenario: String = "Unknown",
                                     onResult: (assessment: String) -> Unit,
                                     onFirstFrame: () -> Unit): MicroPronAssessment? {

        LogUtils.i(TAG,"startMicroAssessment text:$text language:$language")
        // The config from requestSts is fetched off the main thread and then handed to
        // createMicroAssessment.
        val config = withContext(Dispatchers.IO) {
            requestSts()
        }

        // The assessment is created on the main thread; the result may be null, and
        // stopMicroAssessment accepts null.
        return withContext(Dispatchers.Main){
            createMicroAssessment(config,onResult,language,text,serviceScenario,onFirstFrame)
        }
    }

    /**
     * 停止发音测试
     * @param assessment 由startMicroAssessment()得到
     */
    fun stopMicroAssessment(assessment: MicroPronAssessment?) {
        // A hash code identifies the assessment in logs so that start and stop entries can be
        // matched.
        Log.i(TAG, "stopMicroAssessment assessment:${assessment?.hashCode() ?: "null"}")
        try {
            if (assessment != null) {
                assessment.stopRecognizer()
            } else {
                Log.w(TAG, "stopMicroAssessment: assessment is null, nothing to stop")
            }
            // 重置音频模式
            val audioManager = app?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // The audio mode is reset to MODE_NORMAL even when assessment is null. When app is
            // unset the cast yields null and this step is skipped.
            audioManager?.let {
                try {
                    // This has its own try so that a failure to reset the mode is logged
                    // separately. The outer catch logs errors from stopping without rethrowing
                    // them.
                    it.mode = AudioManager.MODE_NORMAL
                    Log.i(TAG, "stopMicroAssessment: audio mode reset to normal")
                } catch (e: Exception) {
                    Log.e(TAG, "stopMicroAssessment: error resetting audio mode", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "stopMicroAssessment: error during stop", e)
        }
    }

    /**
     * 获取语言
     * @param text 文本内容
     * @param defaultLanguage 默认语言
     * @return String
     */
    suspend fun obtainLanguage(text:String,defaultLanguage:String):String{
        // Returns an empty string when no handler is available; detection itself runs on the IO
        // dispatcher.
        val handler = askConfig() ?: return ""
        return withContext(Dispatchers.IO) {
            detectLanguage(handler,text, defaultLanguage)
        }
    }

    /**
     * 获取语言类型
     * @param text 文本内容
     * @return String
     */
    suspend fun obtainLanguageType(text:String):String{
        // Same contract as obtainLanguage, but without a fallback language.
        val handler = askConfig() ?: return ""

        return withContext(Dispatchers.IO) {
            detectLanguageType(text,handler)
        }
    }

    /**
     * 语音转文字
     * @param path 语音路径
     * @param language 语言类型
     * @param duration 语音时长
     * @param serviceScenario 使用场景标识
     * @return String
     */
    suspend fun doSpeakToText(path:String,
                              language: String,
                              duration: Int,
                              serviceScenario: String = "Unknown"):String{

        // Copied into a local so the null check smart-casts. Unlike askConfig, a missing app here
        // yields code -1 JSON instead of an exception.
        val uApp = app
        if(uApp == null){
            return JSONObject().apply {
                put("code",-1)
                put("message","please init EngineSDK first")
            }.toString()
        }

        // Config read failure yields code -2, keeping it distinct from the uninitialized case
        // (-1).
        val sttConfig = EngineConfigHelper.obtainSDK(uApp)
        if(sttConfig == null){
            return JSONObject().apply {
                put("code",-2)
                put("message","config load failure.")
            }.toString()
        }

        // Only the value "lua" selects sttByLua. Any other value, or a missing key, routes to the
        // Microsoft path.
        val sttType = sttConfig.optString("speech_to_text")
        LogUtils.i(TAG,"doSpeakToText: sdk=$sttType, language=$language")
        val isLua = TextUtils.equals(sttType,"lua")
        // Marks the start time for the duration field in the track.
        val start =  System.currentTimeMillis()

        // The branches are checked in order. For example, "ja_JP" becomes "ja" and "ko-kr" becomes
        // "ko", since the suffix match ignores case. "zh" and "zh-cn" become "zh-CN", "en_US"
        // becomes "en", and "fr" is unchanged. "zh_CN" matches none of the first three branches,
        // so it becomes "zh".
        val stt = language.run {
            when {
                endsWith("JP",true) -> "ja"
                endsWith("KR",true) -> "ko"

                this == "zh" || this == "zh-cn" -> "zh-CN"

                indexOf("_") > 0 -> substring(0,indexOf("_"))

                else -> this
            }
        }

        // sttByMS always returns a response. sttByLua returns null when no handler is available,
        // which later reports DEFAULT_ERROR_CODE.
        val ret = if(isLua){
            sttByLua(path,stt,duration)
        } else{
            sttByMS(path,stt)
        }?.apply {
            // On the non-lua path, the engine is overwritten with "azure" so the track names that
            // provider.
            if(!isLua){ engine = "azure"}
        }

        // Whole seconds, using integer division: 2500 ms elapsed gives 2.
        val time = ((System.currentTimeMillis() - start) / 1000).toInt()

        // Only code 0 counts as success; a null ret gives code -1.
        val json = if(ret?.code == 0){
            LuaCoreUtils.obtainResultJson {
                SpeakToTextJson(ret)(it)
            }
        }else{
            JSONObject().apply {
                put("code", ret?.code ?: DEFAULT_ERROR_CODE)
            }
        }

        // An empty engine name is still tracked, so the track is added even when the call failed.
        val responseEngine = ret?.engine ?: ""
        val track = TransUtil.createTrackFromResponse(
            responseEngine,
            TrackConstants.ServiceProviderUsageServiceName.STT,
            TrackConstants.ServiceProviderUsageServiceChargeType.Duration,
            serviceScenario,
            "",
            ret != null && ret.code == 0,
            ret?.code ?: DEFAULT_ERROR_CODE,
            time
        )
        // "track" is added to both success and error JSON.
        json.put("track", track)

        return json.toString()
    }

    /**
     * 文字转语音
     * @param text 转语音文本内容
     * @param language 语言类型
     * @param serviceScenario 使用场景标识
     * @param voiceName
     * @param rate
     * @param engine
     * @return String
     */
    suspend fun doTextToSpeech(text: String,
                               language: String? = null,
                               serviceScenario: String = "Unknown",
                               voiceName: String? = null,
                               rate: Double = 0.0,
                               engine: String = ""): String {
        // A null handler returns code -2 through errorEmptyHandler, with no track attached.
        val handler = askConfig()
        if (handler == null) {
            return errorEmptyHandler().toString()
        }

        val result = withContext(Dispatchers.IO){
            // voiceName, rate and engine are passed through unchanged; their defaults are null,
            // 0.0 and "".
            requestTextToSpeech(language, text, handler,voiceName,rate,engine)
        }

        val json = if(result?.code == 0){
            LuaCoreUtils.obtainResultJson {
                TextToSpeechJson(text, result, language)(it)
            }
        }else{
            JSONObject().apply {
                put("code",result?.code ?: DEFAULT_ERROR_CODE)
            }
        }

        // The text is passed to the track because this service is charged by characters.
        val responseEngine = result?.engine ?: ""
        val track = TransUtil.createTrackFromResponse(
            responseEngine,
            TrackConstants.ServiceProviderUsageServiceName.TTS,
            TrackConstants.ServiceProviderUsageServiceChargeType.Characters,
            serviceScenario,
            text,
            result != null && result.code == 0,
            result?.code ?: DEFAULT_ERROR_CODE
        )

        json.put("track", track)

        return json.toString()
    }

    /**
     * 翻译接口
     * @param text 翻译内容
     * @param srcLang 源语言
     * @param targetLang 目标语言
     * @param serviceScenario 使用场景标识
     * @param timeout 接口超时时间
     * @param needTryTransliteration
     * @return String
     */
    suspend fun doTranslate(
        text: String,
        srcLang: String? = null,
        targetLang: String,
        serviceScenario: String = "Unknown",
        timeout: Long = -1,
        needTryTransliteration: Boolean = false
    ): String {
        // A null or empty srcLang is replaced by a language detected from the text. That detected
        // value is used for the request, the result JSON and nothing else.
        var sourceLanguage = srcLang
        if (sourceLanguage.isNullOrEmpty()) {
            sourceLanguage = LanguagesJudge.parseLanForTxt(text)
        }
        val handler = askConfig()
            ?: return errorEmptyHandler().toString()

        val result = withContext(Dispatchers.IO){
            requestTranslate(handler, text, sourceLanguage, targetLang, timeout, needTryTransliteration)
        }

        val code = result?.code
        val json = if (code != null && code == 0) {
            LuaCoreUtils.obtainResultJson {
                TranslateJson(text, result, sourceLanguage, targetLang)(it)
            }
        }else{
            JSONObject().apply {
                put("code", code ?: DEFAULT_ERROR_CODE)
                // With org.json, putting a null value removes the key. So "message" is absent when
                // result or its errorMessage is null.
                put("message", result?.errorMessage)
            }
        }

        // Unlike the other methods, the track is attached only when the response names an engine.
        result?.engine?.let {
            val track = TransUtil.createTrackFromResponse(
                it,
                TrackConstants.ServiceProviderUsageServiceName.Translate,
                TrackConstants.ServiceProviderUsageServiceChargeType.Characters,
                serviceScenario, text, code == 0,
                code ?: DEFAULT_ERROR_CODE
            )

            json.put("track", track)
        }

        return json.toString()
    }

    /**
     * 多语言翻译
     * @param text 翻译内容
     * @param targetLanguage 目标语言列表
     * @param serviceScenario 使用场景标识
     * @return String
     */
    suspend fun doTranslateWithLanguages(
        text: String,
        targetLanguage: MutableList<String>,
        serviceScenario: String = "Unknown"
    ): String {
        // An empty list fails fast with -1, before any configuration is requested.
        if (targetLanguage.isEmpty()) {
            return JSONObject().apply {
                put("code", -1)
                put("message", "target language list is empty")
            }.toString()
        }

        // The list is consumed in order, and the caller's list is mutated. On an early return, the
        // untried languages remain in it.
        while (targetLanguage.size > 0) {
            val targetLang = targetLanguage.removeAt(0)
            // srcLang is null, so the source language is detected again on each attempt.
            val jsonRet = doTranslate(text, null, targetLang, serviceScenario)
            val json = JSONObject(jsonRet)
            if (json.optInt("code") == 0) {
                // $.data.src_lang != $.data.target_lang
                val dataJson = json.optJSONObject("data")
                // A result is accepted only when its data has target_lang different from src_lang.
                // For example, text detected as "en" with the list ["en","fr"] skips "en" and
                // returns the "fr" result.
                if (dataJson != null && !TextUtils.equals(dataJson.optString("target_lang"), dataJson.optString("src_lang"))) {
                    return jsonRet
                }
            }
        }
        // Reached when every language failed or translated into the same language; the code is -2.
        return JSONObject().apply {
            put("code", -2)
            put("message", "no result")
        }.toString()
    }

    /**
     * 音译接口
     * @param text 音译内容
     * @param serviceScenario 使用场景标识
     * @return String
     */
    suspend fun doTransliteration(text: String, serviceScenario: String = "Unknown"): String {
        val handler = askConfig()
        if (handler == null) {
            return errorEmptyHandler().toString()
        }

        // The source language comes from LuaCoreUtils.obtainLanguageType, not LanguagesJudge, and
        // it is computed on the caller's dispatcher.
        val sourceLanguage = LuaCoreUtils.obtainLanguageType(text, handler)
        val json =withContext(Dispatchers.IO){
            requestTransliteration(handler, text, sourceLanguage)
        }

        val responseJson = if(json?.code == 0){
            LuaCoreUtils.obtainResultJson {
                TransliterationJson(text, sourceLanguage, json)(it)
            }
        }else{
            JSONObject().apply {
                put("code", json?.code ?: DEFAULT_ERROR_CODE)
            }
        }

        // Tracking uses the Translate service name, the same as doTranslate.
        val responseEngine = json?.engine ?: ""
        val track = TransUtil.createTrackFromResponse(
            responseEngine,
            TrackConstants.ServiceProviderUsageServiceName.Translate,
            TrackConstants.ServiceProviderUsageServiceChargeType.Characters,
            serviceScenario,
            text,
            json != null && json.code == 0,
            json?.code ?: DEFAULT_ERROR_CODE
        )
        responseJson.put("track", track)

        return responseJson.toString()
    }

    /**
     * 语音识别接口
     * @param path 语音路径
     * @param language 语言类型
     * @param referenceText 发音文本
     * @param serviceScenario 使用场景标识
     * @param callback - 识别结果
     */
    suspend fun doVoiceTestRecognizer(
        path: String,
        language: String,
        referenceText: String,
        serviceScenario: String = "Unknown",
        callback: (String) -> Unit
    ) {
        // Returns nothing; the result arrives only through the callback invoked by
        // requestVoiceTest.
        withContext(Dispatchers.IO){
            requestVoiceTest(language,referenceText,path,serviceScenario,callback)
        }
    }

    /**
     * 语音识别接口
     * @param text 发音文本
     * @param language 语言类型
     * @param stream 音频流
     * @param serviceScenario 使用场景标识
     * @param length 音频大小
     * @param callback 识别结果
     */
    suspend fun doVoiceTestRecognizerByStream(
        text:String,
        language: String,
        stream: InputStream,
        serviceScenario: String = "Unknown",
        length: Long,
        callback: (String) -> Unit
    ) {
        // The stream and its length are forwarded as given; this method does not close the stream.
        withContext(Dispatchers.IO){
            startVoiceTestRecognizer(text,language,stream,length,serviceScenario,callback)
        }
    }

    private suspend fun sttByMS(path:String,language:String): TranslateResponse {
        LogUtils.i(TAG, "sttByMS 使用微软服务进行语音转文字")

        // The returned handler is not used, but the call still throws when initApp has not run.
        askConfig()
        val response = withContext(Dispatchers.IO) {
            sttByMsResponse(path, language)
        }

        return response
    }

    private suspend fun sttByLua(path:String,language:String,duration: Int): TranslateResponse? {

        // Returning null lets doSpeakToText report DEFAULT_ERROR_CODE.
        val handler = askConfig()
        if (handler == null) {
            return null
        }

        val response = withContext(Dispatchers.IO) {
             sttByLuaResponse(path, handler, language,duration)
        }

        return response
    }

    /**
     * Shared error JSON, code -2, used by the TTS, translation and transliteration entry points
     * when askConfig yields no handler.
     */
    private fun errorEmptyHandler() = JSONObject().apply {
        put("code", -2)
        put("message", "handler is null")
    }
}
