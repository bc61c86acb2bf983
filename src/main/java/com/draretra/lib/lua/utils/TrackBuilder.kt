/*
 * Describes one service usage record and converts it to an org.json JSONObject: Gson writes it as
 * JSON keyed by the SerializedName values, then that string is parsed back.
 */
package com.draretra.lib.lua.utils

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class TrackBuilder(
    @SerializedName("service_provider") // 服务提供商
    val serviceProvider: String,
    @SerializedName("service_engine") // 服务引擎
    val serviceEngine: String?,
    @SerializedName("service_name") // 服务名称
    val serviceName: String,
    @SerializedName("service_charge_type") // 服务计费类型
    val serviceChargeType: String?,
    @SerializedName("service_scenario") // 业务场景
    val serviceScenario: String?,
    @SerializedName("service_duration") //服务时长
    val serviceDuration: Int? = 0,
    @SerializedName("service_characters") //服务字数
    val serviceCharacters: Int? = 0,
    @SerializedName("is_succeed") //服务是否成功
    val isSucceed: Boolean?,
    @SerializedName("error_code")  //错误码
    val errorCode: Int? = 0
) {
    fun toJSON(): JSONObject {
        // Gson skips null properties by default, so a null field such as serviceEngine yields no
        // key, not a JSON null.
        return JSONObject(GsonBuilder().create().toJson(this))
    }
}
