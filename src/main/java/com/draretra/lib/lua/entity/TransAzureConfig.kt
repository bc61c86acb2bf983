package com.draretra.lib.lua.entity

/**
 * Azure speech credentials: an STS token (or key) and its region.
 */
class TransAzureConfig {
    var key: String? = null
    var region: String? = null
    var token: String? = null

    override fun toString(): String = "TransAzureConfig(key=$key, region=$region, token=$token)"
}
