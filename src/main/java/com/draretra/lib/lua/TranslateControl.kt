/*
 * A process-wide singleton that sends translation, language detection, transliteration,
 * text-to-speech and speech-to-text requests either to functions of a Lua script run through
 * LuaBridge or to the Azure handlers. initialization stores the Application and the per-feature
 * engine configuration in shared mutable fields, optionally creates a key-value cache, and loads
 * the script. Later bridge calls depend on app being set, and the feature methods also read
 * transTarget to decide whether an engine exists and which path to take. Calls made before app is
 * set log and return null, an empty string or nothing. The cache helpers measure and delete the
 * Azure and Lua cache folders, while the live-speech and assessment methods pass straight to the
 * Microsoft speech managers.
 */
package com.draretra.lib.lua

import utils.FileUtils

import android.app.Application

import cn.vimfung.luascriptcore.LuaMethodHandler

import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MSSTTManager
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessBK
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManager
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManagerWithStream
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.StsData
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import org.json.JSONObject

object TranslateControl {
    private const val TAG = "TranslateControl"

    /**
     * Holds one engine name per feature. A null or empty name turns that feature off, and a
     * text_to_speech value of exactly "azure" sends speech synthesis to AzureHandler instead of
     * the script.
     */
    private var transTarget: TransTargetTranslate? =
        null
    /**
     * Gates every LuaBridge call: hasContext only checks this field, and the later app!!
     * dereferences rely on that check having passed.
     */
    private var app: Application? = null
    /**
     * Stays null unless initialization runs with isNeedCache true or setKvCacheModel is called.
     * The same instance goes to LuaBridge, to AzureHandler and to clearCache.
     */
    private var kvCacheModel: KVCacheModel? = null

    /**
     * 初始化
     * @param localTransTarget TransTargetTranslate? 缓存的引擎配置key信息
     * @param scriptContent String 脚本内容
     * @param app Application
     * @param paramConfig JSONObject? 传给LuaBridge初始化的配置
     * @param isNeedCache Boolean 是否需要缓存
     * @param listener LuaGlobalErrorListener? 主要用来检测检测脚本执行是否出现异常
     */
    fun initialization(
        localTransTarget: TransTargetTranslate?,
        scriptContent: String,
        app: Application,
        paramConfig: JSONObject?,
        isNeedCache: Boolean,
        listener: LuaGlobalErrorListener?
    ) {
        transTarget = localTransTarget
        this.app = app
        Logger.i(TAG, "initialization transTarget:$localTransTarget app:$app isNeedCache:$isNeedCache")
        // When isNeedCache is false the field is not reset, so a model from an earlier call or
        // from setKvCacheModel is still passed to the bridge and to Azure.
        if (isNeedCache) {
            kvCacheModel = KVCacheModel(TransLuaConst.CACHE_KEY)
        }
        LuaBridge.getInstance(app)
            .init(paramConfig, scriptContent, kvCacheModel, listener)
        // Azure is initialised only when the configured text_to_speech is exactly "azure". A null
        // localTransTarget or any other name skips it.
        if (localTransTarget?.text_to_speech == "azure") {
            Logger.d(TAG, " only text_to_speech is azure init Azure ")
            initAzure(app, kvCacheModel)
        }
    }

    /**
     * The setters replace shared state without reinitialising the bridge. For example,
     * setApp(null) makes every later bridge-backed call take its early-return path.
     */
    fun setApp(app: Application?) {
        this.app = app
    }

    fun getApp() = app

    fun setTransTarget(transTarget: TransTargetTranslate?) {
        this.transTarget = transTarget
    }

    fun getTransTarget() = transTarget

    fun setKvCacheModel(kvCacheModel: KVCacheModel?) {
        this.kvCacheModel = kvCacheModel
    }

    fun getKvCacheModel() = kvCacheModel


    // 只在文本转语音引擎为azure时使用
    private fun initAzure(context: Application, kvCacheModel: KVCacheModel?) {
        Logger.i(TAG, "initAzure")
        AzureHandler.init(context, kvCacheModel)
    }

    /**
     * Goes to the MicroSoftSttManager singleton, the same instance used by hasToken, the
     * byte-array translate4Live, stopStt4Live and getSttEngine.
     */
    fun refreshToken(token: String, region: String) {
        MicroSoftSttManager.getInstance().refreshToken(token, region)
    }

    /**
     * 判定Azure token 是否已初始化
     * @return boolean
     */
    fun hasToken() = MicroSoftSttManager.getInstance().hasToken()

    /**
     * 执行方法
     * @param method String 方法名
     */
    fun doExecutionFunction(method: String) {
        if (!hasContext()) {
            Logger.i(TAG, "doExecutionScript() context is null")
            return
        }
        // The script function is called with null arguments, and its return value is only logged,
        // never returned.
        val value = LuaBridge.getInstance(app!!).executeMethod(method, null)
        Logger.i(TAG, "executeMethod:$value")
    }

    /**
     * 注册原生的module，方便lua脚本中回调原生的方法
     * @param module String 原生的module名
     * @param clazz LuaMethodHandler
     */
    fun registerModule(module: String, clazz: LuaMethodHandler) {
        if (!hasContext()) {
            Logger.i(TAG, "registerModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerModule(module, clazz)
    }

    /**
     * 注册全局的的错误监听
     * @param listener LuaGlobalErrorListener
     */
    fun registerGlobalInterface(listener: LuaGlobalErrorListener) {
        // 空实现,错误监听通过initialization传入
    }

    /**
     * 用来执行脚本里面的检测语言方法
     * @param text String
     * @param scene String
     * @return String 返回检测到的语言
     */
    fun doDetectLanguage(text: String, scene: String): String {
        if (!hasContext()) {
            Logger.i(TAG, "doDetectLanguage() context is null")
            return ""
        }
        // Returns whatever the script's detection function yields. Without an app the result is an
        // empty string, not null.
        return LuaCallMethod.doDetectLanguage(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            scene
        )
    }

    /**
     * 注册上报的引擎
     * @param dataReportListener LuaDataReportListener
     */
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        if (!hasContext()) {
            Logger.i(TAG, "registerDataReportModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerDataReportModule(dataReportListener)
    }


    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        if (!hasContext()) {
            Logger.i(TAG, "registerReportHttpModule() context is null")
            return
        }

        LuaBridge.getInstance(app!!).registerReportHttpModule(listenerLuaReport)
    }

    /**
     * 释放当前lua脚本
     */
    fun release() {
        if (!hasContext()) {
            Logger.i(TAG, "release() context is null")
            return
        }
        LuaBridge.getInstance(app!!).onDestroy()
    }

    /**
     * 执行文本翻译的脚本
     * @param text String 需要翻译的文本
     * @param source String 检测到的源语言
     * @param pTarget String 需要翻译的目的语言
     * @param transTs Long 本次翻译请求的session
     * @return TranslateResponse? 返回的翻译实体
     */
    fun doTranslate(
        text: String,
        source: String,
        pTarget: String,
        transTs: Long,
        isTransLit: Boolean = false
    ): TranslateResponse? {
        // Three checks must pass before the script runs: app set, transTarget set, and a non-empty
        // translate name. For example, translate = "" returns null. The name is only checked here
        // and is not passed to the script.
        if (app == null) {
            Logger.w(TAG, "doTranslate() app is null")
            return null
        }
        if (transTarget == null) {
            Logger.w(TAG, "doTranslate() LUA_GOOGLE:" + transTarget?.translate)
            return null
        }
        // 判定引擎是否存在
        if (transTarget?.translate.isNullOrEmpty()) {
            Logger.w(TAG, " () LUA_GOOGLE:" + transTarget?.translate)
            return null
        }
        Logger.i(TAG, "doTranslate() LUA_GOOGLE:${transTarget?.translate}")
        return LuaCallMethod.doTranslate(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            source,
            pTarget,
            transTs,
            isTransLit
        )
    }

    /**
     * 执行文本转语音的脚本
     * @param content String 需要转语音的文本内容
     * @param language String 需要转的语音语言
     * @param roleName String? 角色名称
     * @param speed Double 语速
     * @param engine String 指定引擎,为azure时使用azure引擎
     */
    suspend fun doTextToSpeech(
        content: String,
        language: String,
        ignore: Boolean,
        roleName: String? = null,
        speed: Double = 0.0,
        engine: String = ""
    ): TranslateResponse? {
        Logger.i(TAG, "doTextToSpeech text_to_speech:${transTarget?.text_to_speech}")
        if (app == null) {
            return null
        }
        if (transTarget == null) {
            return null
        }
        // 判定引擎是否存在
        if (transTarget?.text_to_speech.isNullOrEmpty()) {
            Logger.w(TAG, "doTextToSpeech() AZURE")
            return null
        }
        // The script is used only when neither the argument nor the configuration says "azure".
        // For example, configured "google" with engine "azure" goes to Azure, and configured
        // "azure" with engine "" also goes to Azure. The ignore flag reaches only the script path.
        if (engine != "azure" && transTarget?.text_to_speech != "azure") {
            Logger.i(TAG, "doTextToSpeech() for lua ${transTarget?.text_to_speech}")
            return LuaCallMethod.doTextToSpeech(
                LuaBridge.getInstance(app!!).obtainLuaContext(),
                content,
                language,
                ignore,
                roleName,
                speed
            )
        }
        Logger.i(TAG, "doTextToSpeech() AZURE")
        return AzureHandler.doTextToSpeech(content, language, roleName, speed)
    }


    fun doSpeechToText(
        audioContent: String,
        language: String,
        duration: Int
    ): TranslateResponse? {
        Logger.d(TAG, "doSpeechToText  speech_to_text:${transTarget?.speech_to_text}")
        // Same gating as the other feature calls, except that transTarget is checked before app.
        // This method is not suspending and always goes through the script.
        if (transTarget == null) {
            return null
        }
        if (app == null) {
            return null
        }
        // 判定引擎是否存在
        if (transTarget?.speech_to_text.isNullOrEmpty()) {
            return null
        }
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.speech_to_text}")
        return LuaCallMethod.doSpeechToText(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            audioContent,
            language,
            duration
        )
    }

    /**
     * 执行文本音译的脚本
     * @param text String 需要音译的文本
     * @param target String 语言
     * @return TranslateResponse? 返回音译后的结果
     */
    fun doTransliterate(
        text: String,
        target: String
    ): TranslateResponse? {
        if (app == null) {
            return null
        }
        if (transTarget == null) {
            return null
        }
        // 判定引擎是否存在
        if (transTarget?.transliterate.isNullOrEmpty()) {
            return null
        }
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.transliterate}")
        return LuaCallMethod.doTransliterate(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            target
        )
    }

    /**
     * 执行文本断句的脚本
     */
    fun obtainDelimiter(): String {
        // Returns an empty string when no app is set.
        if (!hasContext()) {
            Logger.i(TAG, "obtainDelimiter() context is null")
            return ""
        }
        return LuaCallMethod.obtainDelimiter(
            LuaBridge.getInstance(app!!).obtainLuaContext()
        )
    }

    /**
     * 获取脚本的版本号
     */
    fun getLuaVersion(): String {
        // This method skips hasContext. With no app, app!! throws, and the catch turns that or any
        // script failure into an empty string.
        try {
            return LuaCallMethod.getLuaVersion(
                LuaBridge.getInstance(app!!).obtainLuaContext()
            )
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * 用来监测app上下文是否存在
     * @return Boolean 存在返回true,否则false
     */
    fun hasContext(): Boolean {
        return app != null
    }

    /**
     * 获取Lua文件缓存的绝对路径
     */
    fun obtainLuaCacheAbsolutePath(): String? {
        return LuaCallMethod.obtainCacheAbsolutePath()
    }

    /**
     * 获取缓存文件夹的大小
     */
    fun obtainDirCacheSize(): Float {
        // Adds the sizes of the Azure and Lua cache folders, skipping any null or empty path. For
        // example, folders of 1.5 and 0.5 give 2.0, in whatever unit FileUtils.getFolderSize
        // reports.
        var size = 0f
        AzureHandler.cachePath?.takeIf { it.length > 0 }?.let { file ->
            FileUtils.getFolderSize(File(file)).also {
                size += it
                Logger.i("LuaBridge-", "obtainDirCacheSize() folderSize:"+it)
            }
        }
        LuaCallMethod.cachePath?.takeIf { it.length > 0 }
            ?.let { file ->
                FileUtils.getFolderSize(File(file)).also {
                    size += it
                    Logger.i("LuaBridge-", "obtainDirCacheSize() luaSize:"+it)
                }
            }
        Logger.i("LuaBridge-", "obtainDirCacheSize() total:"+size)
        return size
    }

    /**
     * 获取当前引擎语音
     */
    fun obtainCurrentAudioPath(): String? {
        // Chooses the audio cache folder from the configured text_to_speech only. The engine
        // argument that doTextToSpeech can take is not considered here, so a per-call "azure"
        // override still reports the Lua path.
        if (transTarget == null) {
            return null
        }
        // 判定引擎是否存在
        if (transTarget?.text_to_speech.isNullOrEmpty()) {
            return null
        }
        if (transTarget?.text_to_speech == "azure") {
            return AzureHandler.obtainCacheAbsolutePath()
        }
        return LuaCallMethod.obtainCacheAbsolutePath()
    }

    /**
     * 获取azure引擎缓存文件的绝对路径
     */
    fun obtainCacheAbsolutePath(): String? {
        return AzureHandler.obtainCacheAbsolutePath()
    }

    /**
     * 清空缓存(键值缓存以及azure和lua的缓存文件夹)
     */
    fun clearCache() {
        // The key-value entries are cleared first. Each folder is then deleted only if it
        // currently exists as a directory. No app is required, and the cachePath values themselves
        // are left unchanged.
        kvCacheModel?.clearAll()
        // 清空微软目录
        AzureHandler.cachePath?.takeIf { it.length > 0 }?.let { file ->
            val root = File(file)
            if (root.exists() && root.isDirectory) {
                Logger.i("LuaBridge-", "clearCache() azure path:"+root.absolutePath)
                FileUtils.deleteDirectory(root.absolutePath)
            }
        }
        LuaCallMethod.cachePath?.takeIf { it.length > 0 }?.let { file ->
            val root = File(file)
            if (root.exists() && root.isDirectory) {
                Logger.i("LuaBridge-", "clearCache() lua path:"+root.absolutePath)
                FileUtils.deleteDirectory(root.absolutePath)
            }
        }

    }

    /**
     * 微软专用(直播场景使用)
     * @param language String? 声音的源语言
     * @param inputStream InputStream 输入的音频流
     * @param callback STTCallBack 监听的返回结果
     */
    fun translate4Live(
        language: String?,
        inputStream: InputStream,
        callback: STTCallBack
    ) {
        Logger.i(TAG, "translate4Live language:$language")
        // This stream variant uses MicroSoftSttManagerWithStream. stopStt4Live stops only
        // MicroSoftSttManager, which is the manager used by the byte-array overload below.
        MicroSoftSttManagerWithStream.getInstance().translate(language, inputStream, callback)
    }

    /**
     * 微软专用(直播场景使用)
     * @param language String?   声音的源语言
     * @param data ByteArray 输入的音频流数据
     * @param callback STTCallBack   监听的返回结果
     */
    fun translate4Live(
        language: String?,
        data: ByteArray,
        callback: STTCallBack
    ) {
        MicroSoftSttManager.getInstance().translate(language, data, callback)
    }

    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(
        language: String?,
        type: DATA_TYPE,
        callback: STTCallBack
    ) {
        // Passes null as the third argument. Any IOException reaches the caller, as the annotation
        // declares.
        MSSTTManager.translate(language, type, null, callback)
    }

    fun assessBeta(
        content: String,
        language: String,
        stream: FileInputStream,
        callback: STTCallBack
    ) {
        // Forwards the stream and callback to the pronunciation-assessment manager without
        // checking app or transTarget.
        MicroSoft4PronAssessBK.getInstance().assess(content, language, stream, callback)
    }

    /**
     * 停止语音输入并进行最终结果识别
     */
    fun stopStt4Live() {
        MicroSoftSttManager.getInstance().stop()
    }

    /**
     * 获取引擎相关信息
     */
    fun getEngineConfig() :String{
        // Because toString is called on a nullable value, a missing configuration yields the
        // string "null" rather than throwing.
        return transTarget.toString()
    }

    /**
     * Returns the same manager instance that refreshToken and hasToken use, so a token set there
     * applies to the engine returned here.
     */
    fun getSttEngine() :STTEngine{
        return MicroSoftSttManager.getInstance()
    }

    /**
     * 根据文本和语言获取音频偏移量缓存
     */
    fun getWordBoundaryCacheMap(text:String,target:String):Map<Long, TransWordBoundary>?{
        // Looks up cached offsets by text and target language in AzureHandler, and may return
        // null.
        return AzureHandler.getWordBoundaryCacheMap(text,target)
    }

    fun obtainAzureEndPoint():StsData?{
       // Requests an STS key with fixed arguments, independent of the configured engines.
       return EngineConfigHelper.requestSTSKey("default","azure","access_token")
    }
}
