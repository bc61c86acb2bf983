/*
 * Immutable data class of optional user and client fields; os defaults to "android", the rest to
 * null.
 */
package com.draretra.lib.lua.entity

data class TransUserParam(
    val user_id: Int? = null,
    val user_token: String? = null,
    val os: String = "android",
    val version: String? = null,
    val brand: String? = null,
    val channel: String? = null
)
