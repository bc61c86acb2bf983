package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

/**
 * 检测语言类型处理函数
 *
 * 功能：
 * - 根据文本内容判断语言类型
 *
 * @param str 文本内容
 * @param handler 翻译处理器实例
 * @return 语言类型
 */
internal suspend fun detectLanguageType(
    str: String,
    handler: TranslateHandler
) = LuaCoreUtils.obtainLanguageType(str, handler)
