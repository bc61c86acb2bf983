/*
 * Defines constants shared across the Lua bridge: function and key names used with scripts, host
 * module names, error messages and numeric task and voice codes. Almost all of them live in the
 * companion object as compile-time constants. The exceptions are DEBUG, which is a mutable flag,
 * and DEFAULT_TRANS_ROOT_DIR, which is a plain val. The only instance state is AZURE_MAP, which
 * init fills, so each TransLuaConst instance builds its own copy.
 */
package com.draretra.lib.lua.consts

import android.util.ArrayMap

class TransLuaConst {

    companion object{
        const val TAG = "LuaBridge-"
        private const val LUA_SDK = "LuaBridge"
        @JvmStatic
        var DEBUG = false
        val DEFAULT_TRANS_ROOT_DIR = "translation"
        const val CACHE_KEY = "cache_key"

        const val LUA = "lua"

        const val LUA_GOOGLE = "google"
        const val LUA_GOOGLE_BATCH = "google_batch"
        const val LUA_BAIDU = "baidu"
        const val AUTO = "auto"
        const val GET_DELIMITER = "get_delimiter"
        const val GET_VERSION = "get_version"
        const val GET_SDK_CONFIG = "get_sdk_config"
        const val LOG_MAX_LEN = 1000    // 每单行log最大长度
        /**
         * These voice codes are the keys of AZURE_MAP: 1 selects the first entry put there and 2
         * the second.
         */
        const val ZH_CN_MALE = 1
        const val ZH_CN_FEMALE = 2

        /**
         * TRANS_TTS, TRANS_STT, TRANSLATE, TRANSLITERATE, TRANS_MS_STT and MS_PRON_ASSESSMENT
         * together take the distinct values 1 to 6.
         */
        const val TRANSLATE = 3
        const val TRANSLITERATE = 4


        /**
         * Fixed message texts, which callers can compare against returned errors.
         */
        const val ERROR_FILE_NOT_FOUND = "error file not found"
        const val ERROR_FILE_NOT_FOUND_FOR_MERGE = "error file not merge"
        const val ERROR_RESULT_IS_NULL = "error result is null"
        const val ERROR_INIT = "init azure failed key is null || region is null"

        const val ERROR_RESULT_429 = "Too many attempts, try again later."
        const val ERROR_SUBTITLE = "no match."

        const val GET_BCP_TO_AZURE = "google_iso6391_to_azure_bcp47_mapping"
        const val DO_DETECT_LANG = "do_detect_lang"
        const val DO_TRANSLATE = "do_translate"
        const val DO_TRANSLITERATE = "do_transliterate"

        const val AZURE = "azure"
        /**
         * These task-type codes complete the 1 to 6 set described beside TRANSLATE.
         */
        const val TRANS_TTS = 1
        const val TRANS_STT = 2
        const val TRANS_MS_STT = 5  // microsoft 语音转文字
        const val MS_PRON_ASSESSMENT = 6 //口语评测
        const val DO_TEXT_TO_SPEECH = "do_text_to_speech"
        const val DO_SPEECH_TO_TEXT = "do_speech_to_text"

        /**
         * Every host module name shares the "htmodule_" prefix.
         */
        const val MODULE_CONFIG = "htmodule_config"
        const val MODULE_DATA_REPORT = "htmodule_data_report"
        const val MODULE_LOG = "htmodule_log"
        const val MODULE_HTTP_HEADERS = "htmodule_http_headers"
        const val MODULE_CACHE_EXISTS = "htmodule_cache_exists"
        const val MODULE_CACHE_READ = "htmodule_cache_get"
        const val MODULE_CACHE_WRITE = "htmodule_cache_set"
        const val MODULE_CACHE_REMOVE = "htmodule_cache_del"
        const val MODULE_DATA_ENCRYPT = "htmodule_data_encrypt"
        const val MODULE_DATA_DECRYPT = "htmodule_data_decrypt"
        const val MODULE_HASH = "htmodule_hash"
        const val MODULE_URL_ENCODER = "htmodule_urlencoder"
        const val MODULE_BASE64_ENCODE = "htmodule_base64_encode"
        const val MODULE_BASE64_DECODE = "htmodule_base64_decode"
        const val MODULE_USER_INFO = "htmodule_user_info"
        const val MODULE_REPORT = "htmodule_report"
        const val MODULE_ENDPOINT = "htmodule_endpoint"
        const val MODULE_HTTP = "htmodule_http"
        const val MODULE_UUID = "htmodule_uuid"
    }

    /**
     * Keyed by ZH_CN_MALE or ZH_CN_FEMALE; any other key gets null from ArrayMap.
     */
    val AZURE_MAP =ArrayMap<Int,String>()

    init {
        AZURE_MAP[1] = "zh-CN-YunyangNeural"
        AZURE_MAP[2] = "zh-CN-XiaoxiaoNeural"
    }
}
