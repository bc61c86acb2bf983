/*
 * Wraps one Gson to serialise and parse objects and maps.
 */
package json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * JSON to and from maps and objects.
 */
object JsonMapConverter {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    /**
     * Gson gives null for empty input, and that becomes an empty map. Numbers come back as Double.
     */
    fun toMap(json: String): Map<String, Any?> =
        gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
}
