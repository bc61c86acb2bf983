package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

/**
 * 检测语言处理函数
 *
 * 功能：
 * - 调用翻译引擎检测文本语言
 *
 * @param handler 翻译处理器实例
 * @param str 文本内容
 * @param serviceScenario 使用场景标识
 * @return 语言检测结果
 */
internal suspend fun detectLanguage(
    handler: TranslateHandler,
    str: String,
    serviceScenario: String,
) = handler.doDetectLanguage(str, serviceScenario)
