/*
 * Provides extension helpers that build application/json request bodies from a JSONObject or from
 * a Map serialized through JsonMapConverter.
 */
package com.draretra.lib.lua.core

import json.JsonMapConverter

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

fun JSONObject.toBody(): RequestBody = this.toString().toRequestBody("application/json".toMediaType())


fun Map<String, Any?>.toBody(): RequestBody =
    JsonMapConverter.toJson(this).toRequestBody("application/json".toMediaType())

/**
 * Mutates the receiver in place and returns it for chaining, overwriting any Content-Type already
 * present.
 */
fun MutableMap<String, String?>.appendCommonHeader(): MutableMap<String, String?> {
    this["Content-Type"] = "application/json"
    return this
}
