/*
 * Caches STS credentials in memory, one per business key. activeApiKey stores or replaces an
 * entry, and obtainValidApiKey returns it only while it has not expired.
 */
package com.draretra.lib.lua.core

object EngineSTSHelper {

    private val apiKeyCache = linkedMapOf<String, StsData>()

    fun activeApiKey(business: String, stsData: StsData) {
        apiKeyCache[business] = stsData
    }

    fun obtainValidApiKey(business: String): StsData? {
        return if (apiKeyCache.containsKey(business)){
            val api = apiKeyCache[business]
            if (api == null || api.isExpire){
                return null
            }
            api
        }else{
            null
        }
    }

}
