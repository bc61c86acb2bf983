/*
 * Token deserialized by Gson, with a lifetime in seconds; isExpire checks the time elapsed since
 * requestTime.
 */
package com.draretra.lib.lua.core

import com.google.gson.annotations.SerializedName

data class StsData(
    @SerializedName("expire_in")
    val expireIn: Int,
    @SerializedName("region")
    val region: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("token_type")
    val token_type: String,

    ) {

    /**
     * Defaults to 0, so isExpire is true until the caller sets it.
     */
    var requestTime = 0L

    val isExpire: Boolean
        get() = System.currentTimeMillis() - requestTime > expireIn * 1000
}
