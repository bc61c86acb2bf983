/*
 * Normalizes language codes to BCP-47 form, builds service track JSON, names speech files and
 * cache directories, stores and reads back translation results, plain text and word-boundary maps
 * in a KVCacheModel, and maps countries or voices to AzureVoiceStyle entries. The BCP field is a
 * lookup table shared by matcherCountryV1, setBCP and getBCP. It is loaded from the Lua context on
 * first need, and stays null while no bridge or context exists, so later calls try again. Each
 * cache write stores a Gson JSON or raw string under a key, and the matching obtain method reads
 * it back, so writer and reader must share the key.
 */
package com.draretra.lib.lua.utils

import utils.FileUtils

import android.app.Application
import android.text.TextUtils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.azure.AzureVoiceStyle
import com.draretra.lib.lua.azure.BCPMappingV1
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils

import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale

import org.json.JSONObject

object TransUtil {

    /**
     * Table from a normalized language code to its BCP code. Null means not loaded, and an empty
     * map still counts as loaded.
     */
    private var BCP: Map<String, String>? = null

    /**
     * 输入的字符串转换为BCP多语言的code，如果没有找到会返回转换后的原串, 默认使用v1映射
     * @param srcLanguage 语言
     * @return 返回匹配的BCP格式的code 如果没有找到返回转换后的原串
     */
    private fun matcherCountryV1(srcLanguage: String): String {
        // Underscores become hyphens so "en_US" and "en-US" hit the same key. Only codes with no
        // region are lowercased, so "EN" becomes "en" while "en_US" keeps its case as "en-US".
        var country = srcLanguage.replace("_", "-")
        // 不带地区的code统一转为小写
        if (!country.contains("-")) {
            country = country.lowercase(Locale.ENGLISH)
        }

        // Chinese returns here before any table lookup, so neither table can change it; "CN" is
        // lowercased to "cn" and returns "zh-CN".
        if (country == "cn" || country == "zh") {
            return "zh-CN"
        }

        // Region codes for Japanese and Korean are turned into language codes before lookup, so
        // "JP" becomes "jp" and then "ja".
        if (country == "jp") {
            country = "ja"
        } else if (country == "kr") {
            // 韩语匹配
            country = "ko"
        }
        //BCP47 查询 code
        // BCP 为NULL 使用原始数据，否则使用新的转换
        var value = TransUtil.obtainBCP47Data()?.get(country)

        // The Lua table wins; BCPMappingV1 is only consulted when the table is not loaded or has
        // no entry for this code.
        if (value == null) {
            value = BCPMappingV1.getBCPCode(country)
        }
        Logger.i("LuaBridge-", "matcherCountryV1: $srcLanguage -> $value")
        // When neither source knows the code, the normalized input is returned, so "xx_YY" comes
        // back as "xx-YY".
        return if (value == null) {
            country
        } else {
            value
        }
    }

    /**
     * 获取各国code列表, 未设置时从 lua 中读取
     * @return
     */
    private fun obtainBCP47Data(): Map<String, String>? {
        // Only a null table triggers a load. If the bridge or its Lua context is missing, BCP
        // stays null and the next call tries the load again.
        if (BCP == null) {
            val bridge = LuaBridge.obtainInstance()
            val luaContext = bridge?.obtainLuaContext()
            BCP = if (bridge == null || luaContext == null) {
                null
            } else {
                LuaCallMethod.obtainBCP47Data(luaContext)
            }
        }
        return BCP
    }

    /**
     * 转换为BCP格式的语言code
     */
    fun convertBCPLanguage(target: String): String {
        // Public entry for code conversion; it takes the whole normalization and lookup path of
        // matcherCountryV1.
        return matcherCountryV1(target)
    }

    /**
     * 根据呼叫返回构建 Track
     * @param engine lua 引擎
     * @param serviceName 使用的引擎上报名称
     * @param serviceChargeType 计费类型
     * @param serviceScenario  使用场景
     * @return 构造好的 track
     */
    fun createTrackFromResponse(
        engine: String,
        serviceName: String,
        serviceChargeType: String,
        serviceScenario: String,
        string: String?,
        cached: Boolean,
        retryCount: Int,
        translateSize: Int = 0
    ): JSONObject {
        // engine trans
        val engineType = engineTransform(engine)
        // serviceSize is the character count of the response string, or 0 when there is none,
        // while translateSize defaults to 0 unless the caller passes it.
        val serviceSize = string?.length ?: 0
        // 构建 service track 数据
        val builder = TrackBuilder(
            engineType,
            engine,
            serviceName,
            serviceChargeType,
            serviceScenario,
            translateSize,
            serviceSize,
            cached,
            retryCount
        )
        val jsonObject = builder.toJSON()
        // The same JSON object goes to the registered track listener, if one is set, and is
        // returned whether or not a listener exists.
        val listener = EngineSDK.obtainServiceTrackListener()
        listener?.onTrack(jsonObject)
        return jsonObject
    }

    // 关联 上报引擎名称
    fun engineTransform(engine: String?): String {
        // 建立关联Engine 之间的上报引擎名称
        var serviceName = ""
        // Null, empty or unknown engines all yield an empty name. "azure", "bing" and "bing_app"
        // report as Microsoft, and the four google variants report as Google.
        if (!TextUtils.isEmpty(engine)) {
            serviceName = when (engine) {
                "azure" ->
                    "Microsoft"
                "google",
                "google_api",
                "google_batch",
                "google_legacy" ->
                    "Google"

                "bing",
                "bing_app" ->
                    "Microsoft"
                else -> ""
            }
        }
        return serviceName
    }

    /**
     * 设置国家对应语言的关系
     * @param BCP map
     */
    fun setBCP(BCP: Map<String, String>?) {
        // Replaces the whole table; passing null makes the next lookup load it again from Lua.
        this.BCP = BCP
    }

    /**
     * 获取对应的bcp code
     * @return
     */
    fun getBCP(): Map<String, String>? {
        return BCP
    }

    /**
     * 初始化路径
     * @param application app
     * @param cachePath 缓存路径
     * @return 返回存储的绝对路径
     */
    fun initCacheFile(application: Application?, cachePath: String?): String? {
        // The path is passed as the type argument of getExternalFilesDir, so it names a folder
        // under the app's external files directory. A null path falls back to
        // DEFAULT_TRANS_ROOT_DIR.
        val root: File? = if (cachePath == null) {
            val filePath: String = TransLuaConst.DEFAULT_TRANS_ROOT_DIR
            application?.getExternalFilesDir(filePath)
        } else {
            application?.getExternalFilesDir(cachePath)
        }

        LogUtils.d("LuaBridge-", "cachePath:${root?.absolutePath}")
        // Root is null when no application is given or when getExternalFilesDir cannot provide the
        // directory, for example when external storage is unavailable.
        if (root == null) {
            LogUtils.e("LuaBridge-", "AzureHandler::initCacheFile() file is null")
            return null
        }
        // 为了加入二三级路径，需要遍历路径，对不存在的文件夹进行创建
        val result = FileUtils.createOrExistsDir(root.absolutePath)
        return if (result) {
            LogUtils.d("LuaBridge-", "createOrExistsDir:${result}")
            root.absolutePath
        } else {
            LogUtils.d("LuaBridge-", "createOrExistsDir:${result}")
            null
        }
    }

    /**
     * 拼接TTS 语音文件的路径
     * @param text 翻译的原文 用来拼接文件名
     * @param language 语种 用来拼接文件名
     * @param cachePath 语音保存的路径
     * @param isBatch 是否是批量
     * @param voice 音色ID 用来拼接文件名
     */
    fun joinFilePath(
        text: String,
        language: String?,
        cachePath: String?,
        isBatch: Boolean,
        voice: String?
    ): String {
        val fileName = obtainFileName(text, language, isBatch, voice)
        LogUtils.d("LuaBridge-", "doTextToSpeech() fileName:$fileName")
        // The folder and the file name are joined with a single "/", so a cachePath of "/x" and a
        // single name "12345_en_azure1_v.wav" give "/x/12345_en_azure1_v.wav".
        val pathName = "$cachePath/$fileName"
        LogUtils.d("LuaBridge-", "doTextToSpeech() pathName:$pathName")
        return pathName
    }

    // 获取文件名称
    fun obtainFileName(
        text: String,
        language: String?,
        isBatch: Boolean,
        voice: String?
    ): String {
        // The text appears only through hashCode, so the same text, voice and language always map
        // to the same file. Batch names use "-" and "_lua_", while single names use "_" and
        // "_azure1_", so the two kinds never share a file. For a hash of 12345, language "en" and
        // voice "v", the single name is "12345_en_azure1_v.wav".
        val fileName = if (isBatch) {
            // google batch 特殊处理
            "${text.hashCode()}-${language}_lua_${voice}.wav"
        } else {
            "${text.hashCode()}_${language}_azure1_${voice}.wav"
        }
        return fileName
    }

    /**
     * 获取已经缓存text to speech 的语言内容
     * @param key this key content
     * @param cacheBuilder 缓存引擎
     * @return 对象
     */
    fun obtainLanguageCache(key: String, cacheBuilder: KVCacheModel?): String? {
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                // A missing key decodes to the default "", so null is returned both when nothing
                // is stored and when an empty string was stored.
                val firstCache: String = cacheBuilder.decodeString(key, "")!!
                if (firstCache.isNotEmpty()) {
                    return firstCache
                }
            }
        }
        return null
    }

    /**
     * 获取已经缓存的内容
     * @param key this key content
     * @param cacheBuilder 缓存引擎
     * @return 对象
     */
    fun obtainTransCache(
        key: String,
        cacheBuilder: KVCacheModel?,
    ): TranslateResponse? {
        Logger.d("LuaBridge-", "key:$key")
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                // Reads JSON written by storageJsonToCache under the same key.
                val firstCache: String = cacheBuilder.decodeString(key, "")!!
                if (firstCache.isNotEmpty()) {
                    val obj = GsonParser.getInstance()
                        .toObject(firstCache, TranslateResponse::class.java)
                    // The flag is set after parsing, so every hit is marked cached whatever value
                    // the stored JSON held.
                    obj.isCached = true
                    Logger.d("LuaBridge-", "obj:$obj")
                    return obj
                }
            }
        }
        return null
    }

    /**
     * 获取缓存的单词边界Map
     * @param key 缓存key
     * @param cacheObjectMap 缓存引擎
     * @return 解析失败或不存在时返回 null
     */
    fun obtainTransCacheMap(
        key: String,
        cacheObjectMap: KVCacheModel?
    ): LinkedHashMap<Long, TransWordBoundary>? {
        Logger.d("LuaBridge-", "key:${key}")
        cacheObjectMap?.let {
            // Unlike the other readers, this one catches parse errors; it logs them with the key
            // and returns null.
            try {
                if (key.isNotEmpty()) {
                    val firstCache: String = cacheObjectMap.decodeString(key, "")!!
                    if (firstCache.isNotEmpty()) {
                        val gson = GsonBuilder().create()
                        // The TypeToken keeps the generic types, so Gson turns the JSON object's
                        // string keys into Long keys and builds TransWordBoundary values in a
                        // LinkedHashMap.
                        val type = object : TypeToken<LinkedHashMap<Long, TransWordBoundary>>() {}.type
                        val obj = gson.fromJson<Any>(firstCache, type)
                        @Suppress("UNCHECKED_CAST")
                        val socketContentMap = obj as LinkedHashMap<Long, TransWordBoundary>
                        Logger.d("LuaBridge-", "obj:${socketContentMap}")
                        return socketContentMap
                    }
                }
            } catch (e: Exception) {
                Logger.e("LuaBridge-", "e:${e.message}, key: $key")
            }
        }
        return null
    }

    /**
     * @param key 缓存的key
     * @param value 翻译结果
     * @param cacheBuilder 缓存使用
     */
    fun storageJsonToCache(
        key: String,
        value: TranslateResponse,
        cacheBuilder: KVCacheModel?,
    ) {
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                // The whole response is serialized with GsonParser, and obtainTransCache parses it
                // back into a TranslateResponse.
                val info = GsonParser.getInstance().toJsonString(value)
                Logger.d("LuaBridge-", "key:$key  value:$info")
                cacheBuilder.encode(key, info)
            }
        }
    }

    /**
     * 存储 语言个内容
     * @param key key
     * @param value 语言内容
     * @param cacheBuilder
     */
    fun storageLanguageToCache(
        key: String,
        value: String,
        cacheBuilder: KVCacheModel?
    ) {
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                Logger.d("LuaBridge-", "key:$key  value:$value")
                // The string is stored as is, with no JSON wrapping, and obtainLanguageCache
                // returns it unchanged.
                cacheBuilder.encode(key, value)
            }
        }
    }

    /**
     * 存储
     * @param key
     * @param value
     * @param cacheBuilder
     */
    fun storageMapToCache(
        key: String,
        value: LinkedList<TransWordBoundary>,
        cacheBuilder: KVCacheModel?
    ) {
        // Logging happens before the null and empty-key checks, so skipped writes are logged too.
        Logger.d("LuaBridge-", "key:$key  value:$value")
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                val info = GsonParser.getInstance().toJsonString(value)
                cacheBuilder.encode(key, info)
            }
        }
    }

    /**
     * 存储
     * @param key
     * @param value
     * @param cacheBuilder
     */
    fun storageMapToCache(
        key: String,
        value: Map<Long, TransWordBoundary>,
        cacheBuilder: KVCacheModel?
    ) {
        Logger.d("LuaBridge-", "key:$key  value:$value")
        cacheBuilder?.let {
            if (key.isNotEmpty()) {
                // This Map form produces the JSON object that obtainTransCacheMap parses back into
                // a LinkedHashMap with Long keys.
                val info = GsonParser.getInstance().toJsonString(value)
                cacheBuilder.encode(key, info)
            }
        }
    }

    /**
     * 获取音色的风格定制
     * @param country  语种
     * @return AzureVoiceStyle 风格
     */
    fun obtainVoiceStyle(country: String): AzureVoiceStyle? {
        Logger.d("LuaBridge-", "obtainVoiceStyle() country:$country")
        // The country must equal one entry's country string exactly and case-sensitively. The
        // twelve listed entries are tested in order, and any other value gives null.
        return when (country) {
            AzureVoiceStyle.AR.country -> AzureVoiceStyle.AR
            AzureVoiceStyle.ZH.country -> AzureVoiceStyle.ZH
            AzureVoiceStyle.EN.country -> AzureVoiceStyle.EN
            AzureVoiceStyle.FR.country -> AzureVoiceStyle.FR
            AzureVoiceStyle.DE.country -> AzureVoiceStyle.DE
            AzureVoiceStyle.IT.country -> AzureVoiceStyle.IT
            AzureVoiceStyle.JA.country -> AzureVoiceStyle.JA
            AzureVoiceStyle.KO.country -> AzureVoiceStyle.KO
            AzureVoiceStyle.PT.country -> AzureVoiceStyle.PT
            AzureVoiceStyle.RU.country -> AzureVoiceStyle.RU
            AzureVoiceStyle.ES.country -> AzureVoiceStyle.ES
            AzureVoiceStyle.TR.country -> AzureVoiceStyle.TR
            else -> null
        }
    }

    /**
     * 获取音色的风格定制
     * @param voice  音色
     * @return AzureVoiceStyle 风格
     */
    fun obtainVoiceStyleByVoice(voice: String): AzureVoiceStyle? {
        Logger.d("LuaBridge-", "obtainVoiceStyleByVoice() voice:$voice")
        // Same exact, case-sensitive matching as obtainVoiceStyle, but against each entry's voice
        // id, so a voice can be traced back to its style.
        return when (voice) {
            AzureVoiceStyle.AR.voice -> AzureVoiceStyle.AR
            AzureVoiceStyle.ZH.voice -> AzureVoiceStyle.ZH
            AzureVoiceStyle.EN.voice -> AzureVoiceStyle.EN
            AzureVoiceStyle.FR.voice -> AzureVoiceStyle.FR
            AzureVoiceStyle.DE.voice -> AzureVoiceStyle.DE
            AzureVoiceStyle.IT.voice -> AzureVoiceStyle.IT
            AzureVoiceStyle.JA.voice -> AzureVoiceStyle.JA
            AzureVoiceStyle.KO.voice -> AzureVoiceStyle.KO
            AzureVoiceStyle.PT.voice -> AzureVoiceStyle.PT
            AzureVoiceStyle.RU.voice -> AzureVoiceStyle.RU
            AzureVoiceStyle.ES.voice -> AzureVoiceStyle.ES
            AzureVoiceStyle.TR.voice -> AzureVoiceStyle.TR
            else -> null
        }
    }

    fun resolveSsmString(format: String, content: String): Int {
        var index: Int
        try {
            // Case-sensitive search from the start of the string, returning -1 when content is
            // absent; for format "<speak>hi" and content "hi" the result is 7. A thrown exception
            // yields 0.
            index = format.indexOf(content, 0, false)
        } catch (e: Exception) {
            index = 0
        }
        return index
    }
}
