package com.draretra.lib.lua.core

/**
 * Where the product's server is: its base URL (config and STS paths are appended) and its public
 * key.
 */
interface EngineEnvHandler {
    fun obtainEndPoint(): String

    fun obtainPublicKey(): String
}
