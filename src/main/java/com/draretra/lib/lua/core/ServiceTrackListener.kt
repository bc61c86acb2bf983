/*
 * Single-method callback that receives tracking events as JSON; it can be written as a lambda.
 */
package com.draretra.lib.lua.core

import org.json.JSONObject

fun interface ServiceTrackListener {
    fun onTrack(json: JSONObject)
}
