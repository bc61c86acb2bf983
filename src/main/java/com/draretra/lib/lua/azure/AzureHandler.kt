/*
 * Turns text into speech with the Azure Speech SDK and returns a TranslateResponse that points at
 * a WAV file under cachePath, one file per text, target language and voice. doTextToSpeech first
 * tries an existing file and its stored word boundaries. Only on a miss does it build a
 * SpeechConfig and SpeechSynthesizer from a fetched token, speak SSML or plain text, save the
 * audio and release everything with close. During speaking, WordEventListener fills the shared
 * wordMap and shifts text offsets by prefixLen so they point into the spoken text rather than the
 * SSML. Boundaries are persisted only when init was given a non-null KVCacheModel.
 */
package com.draretra.lib.lua.azure

import android.app.Application
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisWordBoundaryEventArgs
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.regex.Pattern

object AzureHandler {

    /**
     * Both SDK objects are rebuilt by initAzure on every synthesis and released by close.
     */
    private var mSpeechConfig: SpeechConfig? = null
    private var mSynthesizer: SpeechSynthesizer? = null
    /**
     * Holds word-boundary maps keyed by transId, and is null until init is given a store.
     */
    private var mKvCacheModel: KVCacheModel? = null

    /**
     * Set by init to whether a store was given, and checked before saving boundaries after a
     * synthesis.
     */
    private var isNeedCache = false

    //缓存的文件绝对路径
    @Volatile
    private var cacheFile: String? = null

    /**
     * Directory that holds the WAV files, starting as the SDK cache dir plus "/azure". It stays
     * null if obtainCacheDir returns null, and init replaces it when TransUtil returns a path.
     */
    var cachePath: String? = null


    init {
        cachePath = EngineSDK.obtainCacheDir()?.run {
            File("$absolutePath/azure").run {
                if (!exists()) {
                    mkdirs()
                }
                absolutePath
            }
        }
    }

    /**
     * A single listener is reused, attached to each new synthesizer in initAzure and detached in
     * close.
     */
    private var wordEventListener: WordEventListener? = null

    /**
     * The key is the audio offset in whole milliseconds, from the SDK's 100-ns ticks divided by
     * 10000, and entries keep their arrival order. Two words starting in the same millisecond
     * share a key, so the later one replaces the earlier. The map is cleared at the start of each
     * doTextToSpeech and handed to the response.
     */
    private val wordMap = LinkedHashMap<Long, TransWordBoundary>()

    /**
     * Number of SSML characters ahead of the spoken text, or 0 for plain text, subtracted from
     * each event's text offset.
     */
    private var prefixLen: Int = 0


    /**
     * Placeholders are filled in order with locale, voice name, style, rate, pitch and the escaped
     * text.
     */
    private var ssmTemplate =
        "<speak xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xmlns:emo='http://www.w3.org/2009/10/emotionml' version='1.0' xml:lang='%s'><voice name='%s'><mstts:express-as style='%s'><prosody rate='%s' pitch='%s'>%s</prosody></mstts:express-as></voice></speak>"


    /**
     * Fills the response from an existing file. It returns false, so the caller synthesizes again,
     * only when boundaries were requested and none are stored under transId.
     */
    private fun buildCacheResponse(
        transResponse: TranslateResponse, file: File, transId: String, isWordBoundary: Boolean
    ): Boolean {
        transResponse.url = file.absolutePath
        transResponse.fileMD5 = MD5.md5File(file)
        transResponse.file = file
        transResponse.isCached = true


        val obtainTransCacheMap = TransUtil.obtainTransCacheMap(transId, mKvCacheModel)
        if (isWordBoundary) {
            if (obtainTransCacheMap == null) {
                return false
            }
        }
        Logger.d("LuaBridge-", "doTextToSpeech() obtainTransCacheMap:$obtainTransCacheMap")
        transResponse.wordBoundary = obtainTransCacheMap
        setCacheAbsolutePath(file.absolutePath)
        Logger.d("LuaBridge-", "doTextToSpeech() transResponse:$transResponse")
        return true
    }

    /**
     * Returns false if requestSTSKey returns null or anything throws, with Error subclasses caught
     * too. For "auto" the synthesizer detects the language itself; otherwise the language is set
     * from the BCP code. joinFilePath is only logged.
     */
    private fun initAzure(targetLang: String, joinFilePath: String, voiceName: String? = null): Boolean {
        Logger.d("LuaBridge-", "initAzure() joinFilePath:$joinFilePath")

        try {
            EngineConfigHelper.requestSTSKey(
                "default", "azure", "access_token"
            )?.run {
                mSpeechConfig =
                    SpeechConfig.fromAuthorizationToken(this.token, this.region)

                // A voice name made only of blanks is ignored, and the config's default voice
                // stays.
                if (voiceName?.isNotEmpty() == true && voiceName.trim().isNotEmpty()) {
                    mSpeechConfig?.speechSynthesisVoiceName = voiceName
                }

                if ("auto" == targetLang) {
                    Logger.d("LuaBridge-", "initAzure() auto")
                    val autoDetectConfig = AutoDetectSourceLanguageConfig.fromOpenRange()
                    mSynthesizer = SpeechSynthesizer(mSpeechConfig, autoDetectConfig, null)
                } else {
                    val target = TransUtil.convertBCPLanguage(targetLang)
                    mSpeechConfig?.speechSynthesisLanguage = target
                    Logger.d("LuaBridge-", "initAzure() target:$target")
                    mSynthesizer = SpeechSynthesizer(mSpeechConfig, null)
                }

                if (wordEventListener == null) {
                    wordEventListener = WordEventListener()
                }
                mSynthesizer?.WordBoundary?.addEventListener(wordEventListener)
                return true
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
        } catch (e: Error) {
            Logger.e("LuaBridge-", e)
        }
        return false
    }

    /**
     * A null result leaves the current cachePath in place.
     */
    private fun initCacheFile(application: Application?, engine: String) {
        val cache = TransUtil.initCacheFile(application, engine)
        cache?.let {
            Logger.d("LuaBridge-", "initCacheFile:$cache")
            cachePath = cache
        }
    }


    /**
     * Stops speaking, detaches the listener, then closes the synthesizer and then the config,
     * logging any exception. Both fields end up null, so a second call does nothing.
     */
    fun close() {
        if (mSynthesizer != null) {
            try {
                stopSynthesizing()
                wordEventListener?.apply {
                    mSynthesizer?.WordBoundary?.removeEventListener(this)
                    wordEventListener = null
                }
                mSynthesizer!!.close()
                mSynthesizer = null
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }
        }
        mSpeechConfig?.let {
            try {
                mSpeechConfig!!.close()
                mSpeechConfig = null
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }
        }
    }

    /**
     * Sets errorMessage on init failure, empty audio, a failed write or cancellation. Any other
     * result reason returns the response without a URL or an error.
     */
    fun doTextToSpeech(
        text: String,
        target: String,
        voiceName: String? = null,
        speakSpeed: Double = 0.0,
        isWordBoundary: Boolean = false
    ): TranslateResponse {

        val translateId = text.hashCode()
        // Boundaries of another voice than the default are kept under a key of their own.
        val transId = if (voiceName.isNullOrEmpty()) "${translateId}_${target}_azure" else "${translateId}_${target}_${voiceName}_azure"
        Logger.d("LuaBridge-", "doTextToSpeech() key:$transId")

        // Clears the previous call's boundaries before new events can arrive.
        if (wordMap.isNotEmpty()) {
            Logger.d("LuaBridge-", "clear map ...")
            prefixLen = 0
            wordMap.clear()
        }

        val transResponse = TranslateResponse()
        transResponse.engine = "azure"
        transResponse.type = TransLuaConst.TRANS_TTS

        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, voiceName)
        Logger.d("LuaBridge-", "joinFilePath：$joinFilePath")
        val file = File(joinFilePath)
        if (file.exists()) {
            Logger.d("LuaBridge-", "read cache ..")
            // A cache hit returns without touching Azure. A miss leaves the file's values in the
            // response, and synthesis then overwrites them.
            if (buildCacheResponse(transResponse, file, transId, isWordBoundary)) {
                return transResponse
            }
        }

        if (!initAzure(target, joinFilePath, voiceName)) {
            transResponse.errorMessage = "init azure failed key is null || region is null"
            return transResponse
        }


        val bcpLanguage = TransUtil.convertBCPLanguage(target)

        // With no voice name, the style comes from the language; otherwise it comes from the
        // voice. A null style means plain text with SDK defaults.
        val style: AzureVoiceStyle? = if (voiceName.isNullOrEmpty()) {
            TransUtil.obtainVoiceStyle(bcpLanguage)
        } else {
            TransUtil.obtainVoiceStyleByVoice(voiceName)
        }
        Logger.d("LuaBridge-", "obtainVoiceStyle = $style")
        // 去除<>及其内容
        val regEx = "<[^>]+>"
        val p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE)
        val m = p.matcher(text)
        val newStr = m.replaceAll("")

        // A positive caller speed wins, then the style's speed, then 1.0. With speed 0 and style
        // EN this gives 0.9, so the rate is about -10%.
        val speakSpeedAdjust = if (speakSpeed > 0) speakSpeed else style?.speakSpeed
        val speed = speakSpeedAdjust ?: 1.0
        // The name falls back to the style's voice; with no style it stays null and is unused,
        // since plain text is spoken.
        var name = voiceName
        if (voiceName.isNullOrEmpty()) {
            name = style?.voice
        }

        val result = if (style != null) {

            // speakSpeed and pitch are multipliers around 1.0, turned into SSML percentages. Speed
            // 0.8 gives a rate of about -20%. Pitch 1.08 gives about +4%, since the pitch delta is
            // halved.
            // A bare & or < would make the SSML invalid, so the text is escaped in it.
            val ssmlText = newStr.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            val format = String.format(
                ssmTemplate,
                style.country,
                name,
                style.style,
                "${(speed - 1) * 100}%",
                "${(style.pitch - 1) * 50}%",
                ssmlText
            )
            // prefixLen is set before speaking so the listener sees it for this utterance.
            this.prefixLen = TransUtil.resolveSsmString(format, ssmlText)
            Logger.d("LuaBridge-", "obtainVoiceStyle format = $format")
            mSynthesizer?.SpeakSsml(format)
        } else {
            this.prefixLen = 0
            mSynthesizer?.SpeakText(newStr)
        }
        Logger.d("LuaBridge-", "result:$result")
        if (result != null && result.reason == ResultReason.SynthesizingAudioCompleted) {

            // Even a completed synthesis is treated as an error when it carries no audio.
            if (result.audioData.isEmpty()) {
                Logger.d("LuaBridge-", "file not found ...")
                transResponse.errorMessage = "error file not found"
                close()
                return transResponse
            }
            var fromResult: AudioDataStream? = null
            try {
                fromResult = AudioDataStream.fromResult(result)
                Logger.d("LuaBridge-", "save to file ... fromResult.status:${fromResult.status}")
                // A failed write is the response's error, with no path or checksum.
                fromResult.saveToWavFile(joinFilePath)


                transResponse.url = joinFilePath
                transResponse.isCached = false
                transResponse.fileMD5 = MD5.md5File(file)
                transResponse.file = file
                transResponse.targetLang = target
                setCacheAbsolutePath(joinFilePath)
                Logger.d("LuaBridge-", "url:$transResponse")

                // Boundaries are attached only if events arrived, and stored only when a KV store
                // exists.
                if (wordMap.isNotEmpty()) {
                    Logger.d("LuaBridge-", "SynthesisCompleted >>> wordMap:$wordMap")
                    transResponse.wordBoundary = wordMap
                    if (isNeedCache) {
                        TransUtil.storageMapToCache(transId, wordMap, mKvCacheModel)
                    }
                }
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
                transResponse.errorMessage = e.message
            } finally {
                fromResult?.close()
            }
        } else if (result?.reason == ResultReason.Canceled) {
            val cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(result)
            val cancellationDetailsStr = cancellationDetails.toString()
            transResponse.errorMessage = cancellationDetailsStr
            Logger.e("LuaBridge-", "azure SynthesisCanceled error... cancellationDetails = $cancellationDetailsStr")
        }
        // Releasing the synthesizer after each call means the next call builds a new one with a
        // fresh token.
        close()
        return transResponse
    }

    /**
     * Returns boundaries for the default voice, reading them from the store when the WAV exists,
     * and otherwise running a synthesis.
     */
    fun getWordBoundaryCacheMap(
        text: String, target: String
    ): Map<Long, TransWordBoundary>? {
        val translateId = text.hashCode()
        val transId = "${translateId}_${target}_azure"
        // Passing a null voice name looks up the file written for the default voice.
        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, null)
        val file = File(joinFilePath)
        if (file.exists()) {
            val obtainTransCacheMap = TransUtil.obtainTransCacheMap(transId, mKvCacheModel)
            if (obtainTransCacheMap != null) {
                return obtainTransCacheMap
            }
        }
        // isWordBoundary true makes a cached file that has no stored boundaries get synthesized
        // again.
        val doTextToSpeech = doTextToSpeech(text, target, null, 0.0, true)
        return doTextToSpeech.wordBoundary
    }

    /**
     * Returns this so calls can be chained.
     */
    @Synchronized
    fun init(application: Application?, kvCacheModel: KVCacheModel?): AzureHandler {
        initCacheFile(application, "azure")
        this.isNeedCache = kvCacheModel != null
        this.mKvCacheModel = kvCacheModel
        return this
    }

    /**
     * Path of the last file served from the cache or written, readable from other threads because
     * the field is volatile.
     */
    fun obtainCacheAbsolutePath(): String? = cacheFile

    fun setCacheAbsolutePath(cacheFile: String?) {
        AzureHandler.cacheFile = cacheFile
    }

    /**
     * Only asks the SDK to stop and does not wait for it.
     */
    fun stopSynthesizing() {
        mSynthesizer?.StopSpeakingAsync()
    }


    /**
     * Runs for each word the SDK reports and writes into the handler's wordMap and prefixLen.
     */
    class WordEventListener : EventHandler<SpeechSynthesisWordBoundaryEventArgs> {
        override fun onEvent(o: Any, args: SpeechSynthesisWordBoundaryEventArgs?) {
            if (args == null) {
                return
            }
            // Offsets smaller than prefixLen are kept unchanged. With prefixLen 250, an offset of
            // 256 becomes 6.
            val realTextOffset = if (args.textOffset - prefixLen < 0) {
                args.textOffset
            } else {
                args.textOffset - prefixLen
            }
            Logger.d("LuaBridge-", "WordBoundary text offset:$realTextOffset ")
            Logger.d("LuaBridge-", "WordBoundary wordLength:${args.wordLength} ")
            Logger.d(
                "LuaBridge-", "WordBoundary audio offset:${(args.audioOffset + 5000) / 10000} "
            )

            val transWordBoundary = TransWordBoundary()
            transWordBoundary.textOffset = realTextOffset
            transWordBoundary.wordLength = args.wordLength
            // The stored offset is rounded to milliseconds while the key is truncated, so 12345678
            // ticks gives offset 1235 under key 1234.
            transWordBoundary.audioOffset = (args.audioOffset + 5000) / 10000L
            wordMap[args.audioOffset / 10000L] = transWordBoundary
        }

    }

}
