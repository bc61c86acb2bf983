/*
 * Declares one method that passes a JSONObject to its implementer.
 */
package com.draretra.lib.lua.utils

import org.json.JSONObject

interface IMSAliLogApi {

    fun uploadToAliLog(json: JSONObject)

}
