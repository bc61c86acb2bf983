/*
 * Connects Kotlin callers to functions in a Lua script for text-to-speech, speech-to-text,
 * language detection, translation and transliteration, and turns the Lua table results into
 * TranslateResponse objects. Every operation goes through executeMethod, which hands the call to
 * LuaSafeExecutor and turns any Throwable into a null result. isSuccess then reads the numeric
 * "code" entry of the returned map. All callers share a rate-limit flag that is set from outside
 * and cleared by the next failed call that checks it, a cache directory, the path of the last
 * audio file written, and an optional key-value cache model. Call init before relying on caching,
 * because without it isNeedCache stays false and no result is ever stored. Text-to-speech either
 * sends one request, or splits the text and merges the audio from each segment into one file.
 */
package com.draretra.lib.lua.bridge

import android.app.Application
import android.text.TextUtils
import android.util.Base64

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil

import fileutils.FileCleaner

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A singleton, so every field below is shared by all callers and threads. Only init is
 * synchronized; the other methods read and write the fields without a lock.
 */
object LuaCallMethod {
    
    /**
     * Volatile, so a value set on another thread through set429Code is seen here. executeTTS,
     * doSpeechToText, doTranslate and doTransliterate read it only when a call fails. There they
     * replace the error message with a rate-limit text and reset the flag. A successful call
     * leaves the flag set for the next failure.
     */
    @Volatile
    private var is429Code = false

    /**
     * Absolute path of the last WAV written by a download or a successful merge, returned by
     * obtainCacheAbsolutePath. Files written through storageToDisk do not update it.
     */
    private var cacheFile: String? = null
    /**
     * Directory for TTS audio and downloaded files. The object initializer first sets it to
     * "<engine cache dir>/lua". initCacheFile replaces it when TransUtil returns a path. It stays
     * null if neither produces a path.
     */
    var cachePath: String? = null
    
    /**
     * True only when init got a non-null cache model. It controls writes to the cache, not reads.
     */
    private var isNeedCache = false
    private var mKvCacheModel: KVCacheModel? = null
    private var mGlobalErrorListener: LuaGlobalErrorListener? = null

    /**
     * Runs once, on first access to the object, which is before any call to init.
     */
    init {
        EngineSDK.obtainCacheDir()?.absolutePath?.let { path ->
            val cacheDir = File("$path/lua")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            cachePath = cacheDir.absolutePath
        }
    }

    /**
     * Synchronized so that two concurrent init calls cannot interleave their field assignments. A
     * later call replaces the cache model, the listener and the cache path.
     */
    @Synchronized
    fun init(
        application: Application,
        cacheModel: KVCacheModel?,
        errorListener: LuaGlobalErrorListener?
    ) {
        isNeedCache = cacheModel != null
        mKvCacheModel = cacheModel
        mGlobalErrorListener = errorListener
        initCacheFile(application, "lua")
    }

    /**
     * When TransUtil returns null, the cachePath set by the object initializer is kept.
     */
    private fun initCacheFile(application: Application, dirName: String) {
        TransUtil.initCacheFile(application, dirName)?.let { absolutePath -> 
            Logger.d("LuaBridge-", "initCacheFile:$absolutePath")
            cachePath = absolutePath
        }
    }

    fun set429Code(is429Code: Boolean) {
        this.is429Code = is429Code
    }

    /**
     * An empty method name returns null without reaching Lua. The vararg is spread into a fresh
     * array for LuaSafeExecutor. Any Throwable, including Errors, is logged and passed to the
     * global listener, then turned into null. Callers can only tell a failure from a null result.
     */
    fun executeMethod(context: LuaContext, method: String, vararg args: Any?): LuaValue? {
        if (method.isEmpty()) {
            return null
        }
        return try {
            LuaSafeExecutor.executeMethodInternal(context, method, arrayOf(*args), 0)
        } catch (e: Throwable) {
            Logger.e("LuaBridge-", "executeMethod error: method=$method", e)
            mGlobalErrorListener?.onError(e)
            null
        }
    }

    /**
     * Evaluates raw Lua source. A null or empty script returns null. Unlike executeMethod, nothing
     * here catches an exception from evalScript.
     */
    fun executeScript(context: LuaContext, script: String?): LuaValue? {
        Logger.i("LuaBridge-","executeScript()")
        return if (TextUtils.isEmpty(script)) null else context.evalScript(script)
    }

    /**
     * Returns "" when the Lua call fails or returns nothing. Otherwise it returns the LuaValue's
     * string form.
     */
    fun getLuaVersion(context: LuaContext): String {
        val version = executeMethod(context, "get_version")
        Logger.d("LuaBridge-", "getLuaVersion() version:${version?.toString()}")
        return version?.toString() ?: ""
    }

    /**
     * Success requires a Lua table whose "code" entry is a Double that truncates to 0. Any other
     * type of code counts as failure. As a side effect, any Double code is copied into rsp.code.
     * For example, 429.0 sets rsp.code to 429 and returns false. A non-map result or a missing
     * code leaves rsp.code unchanged.
     */
    private fun isSuccess(result: LuaValue?, rsp: TranslateResponse): Boolean {
        if (result != null && result.valueType() == LuaValueType.Map) {
            val map = result.toMap()
            val code = map["code"]
            if (code is Double) {
                val codeValue = code.toInt()
                rsp.code = codeValue
                return codeValue == 0
            }
        }
        return false
    }

    private fun setCacheAbsolutePath(cacheFile: String?) {
        Logger.d("LuaBridge-", "setCacheAbsolutePath")
        this.cacheFile = cacheFile
    }

    fun obtainCacheAbsolutePath(): String? {
        return cacheFile
    }

    /**
     * The cache file name and path come from the text, target and voice. A non-split request uses
     * them directly. A split request sends one TTS call per segment and merges the results into
     * pathName. Errors are reported in errorMessage, not thrown.
     */
    suspend fun doTextToSpeech(
        context: LuaContext,
        text: String,
        target: String?,
        participle: Boolean,
        voice: String? = null,
        speed: Double = 0.0
    ): TranslateResponse {
        Logger.i("LuaBridge-","doTextToSpeech() text:$text  target:$target participle:$participle")
        val rsp = TranslateResponse()
        rsp.targetLang = target
        rsp.type = TransLuaConst.TRANS_TTS
        try {
            // Used only as the download file name in the non-split case. Segments use their own
            // names, built below.
            val fileName = TransUtil.obtainFileName(text, target, true, voice)
            Logger.d("LuaBridge-","doTextToSpeech() fileName:$fileName")
            val pathName = TransUtil.joinFilePath(text, target, cachePath, true, voice)
            Logger.d("LuaBridge-","doTextToSpeech() pathname:$pathName")
            // Passed to the Lua function as its third argument. It stays empty when there is no
            // voice and no positive speed.
            val params = HashMap<String, String>()
            // 添加voice参数
            if (!voice.isNullOrEmpty()) {
                // The voice is also part of the cache file name and path built above.
                params["voice"] = voice
            }
            // 添加rate参数，转换为百分比形式
            if (speed > 0) {
               // A speed of 1.5 gives "50.0%" and 0.5 gives "-50.0%". The default of 0.0, or any
               // value at or below zero, sends no rate at all.
               val  rate = (speed - 1) * 100
               params["rate"] = "${rate}%"
            }
            
            // The single-request path. Binary audio is written to pathName, while HTTP audio is
            // downloaded into cachePath under fileName.
            if (!participle) {
                return executeTTS(context, text, target, rsp, fileName, participle, pathName, params)
            }
            
            // An empty text splits into two empty halves, and both are skipped below. The response
            // then returns with no audio and no error.
            val participleText = participleText(text)
            Logger.i("LuaBridge-","participleText:${participleText.size}")
            val arrayList = ArrayList<String>()
            val participleRspByte = ArrayList<ByteArray>()
            // Segments run one after another. Each executeTTS call, including any download,
            // finishes before the next segment starts.
            participleText.forEach {
                // Empty segments come from separators at the start, at the end, or next to each
                // other. return@forEach skips to the next segment.
                if (it.isEmpty()) {
                    Logger.i("LuaBridge-","participleText item is null")
                    return@forEach
                }
                // Built from String.hashCode of the segment, so segments with identical text map
                // to the same file name.
                val participleFileName = "${it.hashCode()}-$target.wav"
                // executeTTS fills and returns the shared rsp, so itemRsp is rsp itself. Its error,
                // audio and url are cleared first, so nothing carries over from an earlier segment.
                rsp.errorMessage = null
                rsp.audioData = null
                rsp.url = null
                val itemRsp = executeTTS(context, it, target, rsp, participleFileName, participle, pathName, params)
                Logger.i("LuaBridge-","itemRsp:${itemRsp.code}")
                // Only segments without an error are collected, so a failed segment is left out of
                // the merge.
                if (itemRsp.errorMessage == null) {
                    // In the HTTP case, url holds the local path that downloadFileFromTTS wrote,
                    // not the remote address.
                    if (itemRsp.audioType == "http") {
                        arrayList.add(itemRsp.url.toString())
                    } else {
                        Logger.d("LuaBridge-","binary")
                        itemRsp.audioData?.let { participleRspByte.add(it) }
                    }
                }
            }
            Logger.d("LuaBridge-", "pathName:$pathName")
            val file = File(pathName)
            // Downloaded files are checked first. Byte segments are merged only when no segment
            // was downloaded.
            if (arrayList.size > 0) {
                Logger.i("LuaBridge-", "arrayList:${arrayList.size}")
                val isSuccess = WavMergeUtil.mergeWav(arrayList, file, cachePath)
                
                if (isSuccess) {
                    Logger.d("LuaBridge-","mergeMultipleFileToOne success")
                    rsp.fileMD5 = MD5.md5File(file)
                    rsp.url = file.absolutePath
                    setCacheAbsolutePath(file.absolutePath)
                    rsp.isCached = false
                    rsp.file = file
                    rsp.errorMessage = null
                } else {
                    rsp.errorMessage = "error file not merge"
                }
                
                // The per-segment downloads and temp_output.wav in cachePath are deleted whether
                // or not the merge succeeded.
                arrayList.forEach { path ->
                    FileCleaner.deletePath(path)
                }
                arrayList.clear()
                FileCleaner.deleteFile(File(cachePath, "temp_output.wav"))
            } else if (participleRspByte.size > 0) {
                Logger.d("LuaBridge-","participleRspByte size = ${participleRspByte.size}")
                val mergeMultipleByte = FileIOUtils.mergeMultipleByte(participleRspByte)
                // A null or empty merge result is reported as a missing file.
                if (mergeMultipleByte == null || mergeMultipleByte.isEmpty()) {
                    rsp.errorMessage = "error file not found"
                } else {
                    // On success, storageToDisk fills in url, fileMD5, file and isCached itself.
                    val filePath = storageToDisk(mergeMultipleByte, rsp, pathName)
                    if (filePath.isNullOrEmpty()) {
                        Logger.d("LuaBridge-","storageToDisk path is null ..")
                        rsp.errorMessage = "error file not found"
                    }
                }
            }
            Logger.d("LuaBridge-","mergeMultipleFileToOne rsp:$rsp")
            return rsp
        } catch (e: Exception) {
            Logger.d("LuaBridge-","ex: ${e.message}")
            rsp.errorMessage = e.message
        }
        return rsp
    }

    /**
     * Calls the Lua function do_text_to_speech with the text, target and params. A successful
     * reply must hold a "result" map whose "type" is "http" or "binary". The same rsp object that
     * was passed in is filled and returned.
     */
    private suspend fun executeTTS(
        context: LuaContext,
        text: String,
        target: String?,
        rsp: TranslateResponse,
        fileName: String,
        participle: Boolean,
        pathName: String,
        params: Map<String, String>
    ): TranslateResponse {
        Logger.d("LuaBridge-","executeTTS() text$text target:$target fileName:$fileName")
        val any = executeMethod(context, "do_text_to_speech", text, target, params)
        // The raw Lua map is kept as JSON even when the call fails.
        rsp.luaResult = GsonParser.getInstance().toJsonString(any?.toMap())
        
        // On failure the error is the rate-limit text if the flag is set, and the flag is reset.
        // Otherwise it is the LuaValue's string form.
        if (!isSuccess(any, rsp)) {
            if (is429Code) {
                rsp.errorMessage = "Too many attempts, try again later."
                is429Code = false
            } else {
                rsp.errorMessage = any?.toString()
            }
            return rsp
        }
        
        val result = any?.toMap() as? Map<*, *>
        if (result.isNullOrEmpty()) {
            rsp.errorMessage = "error result is null"
            return rsp
        }
        
        // A non-string engine throws ClassCastException here. No catch follows in this method, so
        // doTextToSpeech's catch handles it.
        rsp.engine = result["engine"] as String?
        val transResult = result["result"]
        // A missing or non-map result returns the response with code 0, no audio and no error
        // message.
        if (transResult !is Map<*, *>) {
            return rsp
        }
        
        Logger.d("LuaBridge-","doTextToSpeech() any:$transResult")
        val audioType = transResult["type"] as String?
        if (audioType?.equals("http") == true) {
            rsp.audioType = audioType
            val method = transResult["method"] as String?
            val header = transResult["header"]
            // A missing url throws here, and the exception reaches doTextToSpeech's catch.
            val url = transResult["url"] as String
           
            // A download happens only when the header is a map. Without one, the response comes
            // back with audioType set but no file.
            if (header != null && header is Map<*, *>) {
                Logger.d("LuaBridge-","doTextToSpeech() header:$header")
                Logger.d("LuaBridge-","doTextToSpeech() method:$method url:$url")

                // Failures during the download, such as a header entry that is not a String,
                // become the error message.
                return try {
                    downloadFileFromTTS(url, header, rsp, fileName, pathName)
                } catch (e: Exception) {
                    rsp.errorMessage = e.message
                    rsp
                }
            }
        } else if (audioType?.equals("binary") == true) {
            // A non-string "audio" value or invalid Base64 throws here, and both are reported as
            // "error file not found".
            try {
                rsp.audioType = audioType
                val transAudio = transResult["audio"]
                val decrypt = Base64.decode(transAudio as String, Base64.DEFAULT)
                // In split mode the decoded bytes stay in memory for merging. Otherwise they are
                // written straight to pathName.
                if (participle) {
                    Logger.d("LuaBridge-","分片")
                    rsp.audioData = decrypt
                } else {
                    writeFileForOne(decrypt, rsp, pathName)
                }
            } catch (e: Exception) {
                Logger.i("LuaBridge-", "error:${e.message}")
                rsp.errorMessage = "error file not found"
            }
        }
        return rsp
    }

    /**
     * Suspends the caller, but runs the HTTP GET synchronously inside the block on the calling
     * thread. The file is written to cachePath under fileName. Every header key and value is cast
     * to String.
     */
    private suspend fun downloadFileFromTTS(
        url: String,
        header: Map<*, *>,
        rsp: TranslateResponse,
        fileName: String,
        pathname: String
    ) = suspendCancellableCoroutine<TranslateResponse> { continuation ->
        val pathName = cachePath
        if (!pathName.isNullOrEmpty()) {
            val tempFile = File(pathName, fileName)
            val headers = HashMap<String, String>()
            header.forEach {
                headers[it.key as String] = it.value as String
            }
            // 直接使用同步请求
            val rsp2 = LuaFetcher.get(url, headers, false, TIMEOUT)
            var isWriteSuccess = false
            // A null response or a non-success status gives an error with the status code. When
            // there was no response at all, the code prints as "null".
            if (rsp2 != null && rsp2.isSuccessful) {
                // The whole body is read into memory before the file is written.
                val source = rsp2.body?.bytes()
                if (source != null) {
                    var fos: FileOutputStream? = null
                    try {
                        // Set before the stream opens, so that an exception anywhere in the try
                        // clears it again.
                        isWriteSuccess = true
                        fos = FileOutputStream(tempFile)
                        fos.write(source)
                        // The response and the last cache path are filled before resuming, so the
                        // caller sees a complete result.
                        rsp.url = tempFile.absolutePath
                        rsp.fileMD5 = MD5.md5File(tempFile)
                        rsp.file = tempFile
                        rsp.isCached = false
                        LuaCallMethod.setCacheAbsolutePath(rsp.url)
                        
                        // 确保continuation未被取消
                        Logger.i("LuaBridge-","path:${tempFile.absolutePath},isActive:${continuation.isActive}")
                        // Resumes only while the continuation is active, so a coroutine that was
                        // already cancelled is not resumed.
                        if (continuation.isActive) {
                            continuation.resumeWith(Result.success(rsp))
                        }
                    } catch (e: Exception) {
                        Logger.e("LuaBridge-", e)
                        // A failed write is answered below as a failure.
                        isWriteSuccess = false
                    } finally {
                        // Runs on success and on failure. fos is still null if the
                        // FileOutputStream constructor threw.
                        fos?.flush()
                        fos?.close()
                    }
                }
                // Also reached when the body was null, because isWriteSuccess was never set.
                if (!isWriteSuccess) {
                    rsp.errorMessage = "failure data is null"
                    if (continuation.isActive) {
                        Logger.d("LuaBridge-","isActive:${continuation.isActive}")
                        continuation.resumeWith(Result.success(rsp))
                    }
                }
            } else {
                rsp.errorMessage = "download failure code:${rsp2?.code}"
                if (continuation.isActive) {
                    Logger.d("LuaBridge-","isActive:${continuation.isActive}")
                    continuation.resumeWith(Result.success(rsp))
                }
            }
        }
    }

    /**
     * Splits on ".", "。", "!", ";", "；" and "?", with no limit. Kotlin's Regex.split keeps
     * trailing empty strings, so "Hi. How are you?" gives "Hi", " How are you" and "". The parts
     * come back untrimmed.
     */
    private fun participleText(text: String): List<String> {
        var text = text
        // Newlines are not separators. Each one becomes a comma and stays inside its segment.
        text = text.replace("\n", ",")
        val separatorRegex = Regex("[.。!;；?]")
        val textComponents = separatorRegex.split(text, 0)
        Logger.d("LuaBridge-","participleText() textComponents:$textComponents")
        Logger.d("LuaBridge-","participleText() textComponents size:${textComponents.size}")

        val orSplitText = java.util.ArrayList<String>()
        // One component means no separator matched, so that component is the whole text and the
        // two halves below cover all of it. A one-character text gives "" and that character.
        if (textComponents.size == 1) {
            Logger.d("LuaBridge-","participleText() textComponents size =1")
            // For example, "hello world" has length 11, so index is 5: "hello" and " world" are
            // added.
            val index = textComponents[0].length / 2
            Logger.d("LuaBridge-","participleText() startIndex:$index")
            val substring = text.substring(0, index)
            Logger.d("LuaBridge-","participleText() substring:$substring")
            orSplitText.add(substring)
            val endString = text.substring(index, text.length)
            Logger.d("LuaBridge-","participleText() endString:$endString")
            orSplitText.add(endString)
        }
        
        
        val list = ArrayList<String>()
        val stringBuffer = StringBuffer()
        for (iterator in textComponents) {
            if (iterator.isEmpty()) continue
            val item = iterator.trim()
            if (item.length >= 70) {
                list.add(item)
                continue
            }
            if (stringBuffer.toString().length > 70){
                list.add(stringBuffer.toString())
                stringBuffer.delete(0, stringBuffer.length)
            } else {
                stringBuffer.append(item).append(" ")
            }
        }
        Logger.d("LuaBridge-","participleText() arrayList1 = $list")
        Logger.i("LuaBridge-","participleText() arrayList1 size = ${list.size}")
        // The returned list is either the two halves or the raw components.
        return if (textComponents.size == 1) {
            orSplitText
        } else textComponents
    }

    /**
     * Calls the Lua function get_sdk_config with one null argument. The result is used only when
     * code is 0 and "config" is a HashMap holding String values for "region" and "key". Any failed
     * cast, whether an Exception or an Error, is logged and null is returned.
     */
    fun obtainAzureEndPoint(context: LuaContext): TransAzureConfig? {
        val config = executeMethod(context, "get_sdk_config",  null)
        Logger.i("LuaBridge-","LuaCallMethod obtainAzureEndPoint config:${config != null}")
        config?.let {
            try {
                if (it.valueType() == LuaValueType.Map) {
                    val configValue = it.toMap()
                    val code = configValue["code"]
                    if (code is Double && code.toInt() == 0) {
                        Logger.d("LuaBridge-","LuaCallMethod code:$code")
                        // Uses a safe cast to HashMap, so a map of another class gives null here.
                        val config = configValue["config"] as? HashMap<*, *>
                        if (config != null) {
                            Logger.d("LuaBridge-","LuaCallMethod configs:${config.keys}")
                            val transAzureConfig = TransAzureConfig()
                            transAzureConfig.region = config["region"] as String
                            transAzureConfig.key = config["key"] as String
                            Logger.d("LuaBridge-","LuaCallMethod transAzureConfig region:${transAzureConfig.region}")
                            return transAzureConfig
                        }
                    }
                }
            }catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }catch (e: Error) {
                Logger.e("LuaBridge-", e)
            }
        }
        return null
    }

    /**
     * No code is checked. Whatever map Lua returns is handed back under an unchecked cast, so the
     * key and value types are not verified. Returns null when the Lua call fails.
     */
    fun obtainBCP47Data(context: LuaContext): Map<String, String>? {
        val bcp47 = executeMethod(context, "google_iso6391_to_azure_bcp47_mapping")
        Logger.d("LuaBridge-","obtainBCP47Data() bcp47:$bcp47")
        val toHashMap = bcp47?.toMap()
        Logger.d("LuaBridge-","obtainBCP47Data() toHashMap:$toHashMap")

        return if (toHashMap is Map<*, *>) {
            toHashMap as Map<String, String>
        } else {
            null
        }
    }

    /**
     * This call is not suspending. A cached response is returned with isCached set before Lua is
     * called. Only successful responses are stored.
     */
    fun doSpeechToText(
        context: LuaContext,
        audioContent: String,
        language: String,
        duration: Int
    ): TranslateResponse {
        Logger.i("LuaBridge-","doSpeechToText() doSpeechToText!=null:${audioContent.isNotEmpty()}language:%s$language duration:$duration")
        // The duration is not part of the key. For example, a content hash of 12345 and "en" give
        // "12345_en_stt_v1". Two different audio strings with the same hashCode share one entry.
        val key = "${audioContent.hashCode()}_${language}_stt_v1"
        var rsp = TranslateResponse()
        rsp.type = TransLuaConst.TRANS_STT
        try {
            var transRsp: TranslateResponse? = null
            // The cache lookup runs even when init supplied no model. isNeedCache only controls
            // writes.
            TransUtil.obtainTransCache(key, mKvCacheModel)?.let {
                Logger.d("LuaBridge-","doSpeechToText() cache obtainTransCache:$it")
                transRsp = it.apply { isCached = true }
            }
            
            if (transRsp != null) {
                return transRsp!!
            }
            
            val response = executeMethod(context, "do_speech_to_text", audioContent, language, duration)
            Logger.d("LuaBridge-","doSpeechToText() result:$response")
            rsp.luaResult = GsonParser.getInstance().toJsonString(response?.toMap())
            
            val success = isSuccess(response, rsp)
            val result = response?.toMap() as? Map<*, *>
            if (success) {
                if (result.isNullOrEmpty()) {
                    rsp.errorMessage = result?.get("message") as String
                    return rsp
                }
                
                rsp.engine = (result["engine"] as String?)
                rsp.result = (result["result"] as String?)
                rsp.srcLanguage = (result["src_lang"] as String?)
                if (isNeedCache) {
                    TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
                }
            } else {
                // The error message is the map's "message" entry, or else the LuaValue's string
                // form. The rate-limit override below replaces it when the flag is set.
                rsp.errorMessage = if (!result.isNullOrEmpty()) {
                    (result["message"] as String?)
                    
                } else {
                    response?.toString()
                }
                
                if (is429Code) {
                    rsp.errorMessage = "Too many attempts, try again later."
                    is429Code = false
                }
            }
            
        } catch (e: Exception) {
            Logger.e("LuaBridge-","e= $e" )
            rsp.errorMessage = e.message
        }
        return rsp
    }

    /**
     * Returns a cached language when one exists, otherwise calls the Lua function do_detect_lang.
     * Returns "" on failure. The rate-limit flag is never read here. There is no try block, so a
     * missing or non-string "lang" throws to the caller.
     */
    fun doDetectLanguage(context: LuaContext, text: String, scene: String): String {
        Logger.i("LuaBridge-","doDetectLanguage() text = $text scene = $scene")
        
        val key = "${text.hashCode()}_$scene"
        Logger.i("LuaBridge-","doDetectLanguage() key = $key")
        
        val cache = TransUtil.obtainLanguageCache(key, mKvCacheModel)
        Logger.i("LuaBridge-","doDetectLanguage() cache = $cache")
        
        if (!cache.isNullOrEmpty()) {
            return cache
        }
        
        val result = executeMethod(context, "do_detect_lang", text, mapOf("scene" to scene))
        Logger.i("LuaBridge-", "doDetectLanguage() result = $result")
        
        // This throwaway response exists only because isSuccess writes the code into it.
        return if (isSuccess(result, TranslateResponse())) {
            val resultMap = result?.toMap() as? Map<*, *>
            val language = resultMap?.get("lang") as String
            if (isNeedCache) {
                TransUtil.storageLanguageToCache(key, language, mKvCacheModel)
            }
            language
        } else ""
    }

    /**
     * Every call reaches Lua, with transTs passed straight through. The result is written to the
     * cache under the key below, but this method never reads the cache.
     */
    fun doTranslate(
        context: LuaContext,
        text: String,
        source: String,
        pTarget: String,
        transTs: Long,
        isTransLit: Boolean = false
    ): TranslateResponse {
        Logger.i("LuaBridge-","doTranslate() text:$text source:$source pTarget:$pTarget trans_ts:$transTs")
        // There is no separator between the hash and the source. For example, hash 99, "en" and
        // "fr" give "99enfr"-style keys: "99en_fr_translate".
        val key = "${text.hashCode()}${source}_${pTarget}_translate"
        var rsp: TranslateResponse  = TranslateResponse()
        rsp.type = 3
        try {
            val any = executeMethod(context, "do_translate", text, source, pTarget, transTs)
            Logger.d("LuaBridge-","doTranslate() result:$any")
            rsp.luaResult = GsonParser.getInstance().toJsonString(any?.toMap())
            if (any == null) {
                rsp.errorMessage = "error result is null"
                return rsp
            }
            val result = any.toMap()
            if (!isSuccess(any, rsp)) {
                if (is429Code) {
                    rsp.errorMessage = "Too many attempts, try again later."
                    is429Code = false
                } else {
                    rsp.errorMessage = result["message"] as String?
                }
                return rsp
            }

            // Safe casts turn a missing or wrongly typed field into null instead of throwing.
            rsp.result = result["result"] as? String
            rsp.srcLanguage = result["src_lang"] as? String
            rsp.engine = result["engine"] as? String
            rsp.transLimit = result["translit"] as? String
            rsp.targetLang = result["dst_lang"] as? String
            rsp.srcTransLit = (result["src_translit"] as? String)?.toString()
            (result["support_translit"] as? Boolean)?.let { rsp.supportTranslit = it }


            // Falls back to a separate transliteration only when one was asked for and Lua sent no
            // src_translit, and only if there is a translation or support_translit is false. It
            // uses the detected source language when one is known. That call may be served from
            // the cache and may clear the rate-limit flag.
            if (isTransLit && (rsp.srcTransLit.isNullOrEmpty())) {
                if (!rsp.result.isNullOrEmpty() || !rsp.supportTranslit) {
                    val transliterate = doTransliterate(context, text, rsp.srcLanguage ?: source)
                    
                    Logger.i("LuaBridge-","doTranslate() need translit and res is:$transliterate")
                    if (!transliterate.result.isNullOrEmpty()) {
                        rsp.srcTransLit = transliterate.result
                    }
                }
            }
            // The stored response includes any transliteration added by the fallback.
            if (isNeedCache) {
                TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", "e = $e")
            rsp.errorMessage = e.message
            return rsp
        }
        return rsp
    }

    /**
     * Checks the cache first and returns a hit with isCached set. Otherwise it calls the Lua
     * function do_transliterate. Any exception is reported with the same generic "error result is
     * null" text.
     */
    fun doTransliterate(context: LuaContext, text: String, target: String): TranslateResponse {
        Logger.i("LuaBridge-","doTransliterate() text:$text target:$target")
        // For example, hash 42 and "ja" give "42ja_transliterate".
        val key = "${text.hashCode()}${target}_transliterate"
        var rsp: TranslateResponse = TranslateResponse()
        rsp.type = 4
        try {
            var transRsp: TranslateResponse? = null
            TransUtil.obtainTransCache(key, mKvCacheModel)?.let {
                Logger.d("LuaBridge-","doTransliterate() cache obtainTransCache:$it")
                transRsp = it.apply { isCached = true }
            }
            
            if (transRsp != null) {
                return transRsp!!
            }
            
            val result = executeMethod(context, "do_transliterate", text, target)
            Logger.d("LuaBridge-","doTransliterate() result:$result")
            rsp.luaResult = GsonParser.getInstance().toJsonString(result?.toMap())
            
            if (result == null) {
                rsp.errorMessage = "error result is null"
                return rsp
            }
            
            val resultMap = result.toMap()
            
            if (isSuccess(result, rsp)) {
                rsp.result = resultMap["result"] as? String
                rsp.srcLanguage = resultMap["src_lang"] as? String
                rsp.targetLang = resultMap["dst_lang"] as? String
                rsp.engine = resultMap["engine"] as? String
                if (isNeedCache) {
                    TransUtil.storageJsonToCache(key, rsp, mKvCacheModel)
                }
            } else {
                if (is429Code) {
                    rsp.errorMessage = "Too many attempts, try again later."
                    is429Code = false
                } else {
                    rsp.errorMessage = resultMap["message"] as? String
                }
            }
            return rsp
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
            rsp.errorMessage = "error result is null"
        }
        return rsp
    }

    /**
     * Returns null when the write reports failure or the file is missing afterwards. On success it
     * fills in url, fileMD5 and file. It does not update cacheFile.
     */
    private fun storageToDisk(bytes: ByteArray, rsp: TranslateResponse, pathName: String): String? {
        Logger.d("LuaBridge-","storageToDisk() pathName = $pathName")
        val file = File(pathName)
        val simpleWriteFileFromBytes = FileIOUtils.writeFileFromBytesByStream(pathName, bytes)
        if (!simpleWriteFileFromBytes || !file.exists()) return null
        rsp.fileMD5 = MD5.md5File(file)
        rsp.isCached = false
        rsp.url = file.absolutePath
        rsp.file = file
        Logger.d("LuaBridge-","storageToDisk absolutePath${file.absolutePath}")
        return file.absolutePath
    }

    /**
     * Reports a failed write as "error file not found" and leaves the other response fields
     * unchanged.
     */
    private fun writeFileForOne(decrypt: ByteArray, rsp: TranslateResponse, pathName: String) {
        Logger.i("LuaBridge-", "writeFileForOne() binary pathName = $pathName")
        val filePath = storageToDisk(decrypt, rsp, pathName)
        if (filePath == null) {
            rsp.errorMessage = "error file not found"
        }
    }

    /**
     * When executeMethod returns null, Kotlin's toString on a null receiver gives the text "null".
     * Callers get that string, not an empty one.
     */
    fun obtainDelimiter(context: LuaContext): String {
        val result = executeMethod(context, "get_delimiter")
        Logger.d("LuaBridge-","obtainDelimiter() result = $result")
        return result.toString()
    }

    /**
     * Passed as the timeout argument of LuaFetcher.get for TTS audio downloads.
     */
    private const val TIMEOUT = 10000L
}
