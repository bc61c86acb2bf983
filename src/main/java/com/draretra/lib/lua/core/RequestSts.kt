package com.draretra.lib.lua.core

/**
 * 请求 Microsoft STS (Secure Token Service) 凭证
 *
 * 功能：
 * - 从 STS 服务获取评测凭证
 * - 返回包含 token、region 的凭证数据
 *
 * @return STS 凭证数据，可能为 null
 */
internal suspend fun requestSts() : StsData? {
    // The result may be null, and createMicroAssessment reports that case through its callback.
    return EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
}
