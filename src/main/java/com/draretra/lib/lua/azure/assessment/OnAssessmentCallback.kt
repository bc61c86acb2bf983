/*
 * Reports the outcome of one assessment: readiness when audio starts, then success with result
 * JSON, or error with any captured audio.
 */
package com.draretra.lib.lua.azure.assessment

import org.json.JSONObject

interface OnAssessmentCallback {
    fun onSuccess(
        audioData: ByteArray,
        audioPath: String?,
        recordTime: Long,
        result: JSONObject,
        duration: Int
    )
    fun onAssessmentReady()
    fun onError(code: Int, message: String?, audioData: ByteArray?,audioPath: String?, recordTime: Long)

}
