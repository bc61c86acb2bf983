package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSTSHelper

object AssessmentHelper {
    /**
     * Uses a cached valid STS key if there is one, otherwise requests a new one.
     * Returns null when no key could be obtained.
     */
    fun createAssessment(language: String): MicroPronAssessment? {
        val apiKey = EngineSTSHelper.obtainValidApiKey("voice_evaluation") ?: EngineConfigHelper.requestSTSKey(
            "voice_evaluation", "azure", "access_token")
        // Reached when both the cached lookup and the fresh request return null, so no assessment
        // is built without a token and region.
        apiKey ?: return null
        return MicroPronAssessment(apiKey.token, apiKey.region, language)
    }
}
