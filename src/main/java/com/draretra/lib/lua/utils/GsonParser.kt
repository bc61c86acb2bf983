/*
 * A single Gson, built eagerly inside the companion's one instance, serialises and parses objects.
 * The private constructor leaves getInstance() as the only way in.
 */
package com.draretra.lib.lua.utils

import com.google.gson.Gson

/**
 * The shared Gson, reached as GsonParser.getInstance().
 */
class GsonParser private constructor() {
    private val gson = Gson()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    fun <T> toObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    companion object {
        private val instance = GsonParser()

        fun getInstance(): GsonParser = instance
    }
}
