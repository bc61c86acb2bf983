package com.draretra.lib.lua.entity

/**
 * Languages told by the text alone; toString() is the language code.
 */
enum class Languages(private val code: String) {
    AUTO_DETECT("auto"),
    CHINESE_SIMPLIFIED("zh-CN"),
    JAPANESE("ja"),
    KOREAN("ko");

    override fun toString(): String = code
}
