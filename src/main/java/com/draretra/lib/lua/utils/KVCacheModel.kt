/*
 * Opens one MMKV store by name for string reads, writes and removals.
 */
package com.draretra.lib.lua.utils

import com.tencent.mmkv.MMKV

/**
 * A named persistent key/value store (MMKV, initialised by the app).
 */
class KVCacheModel(name: String) {
    private val kv: MMKV = MMKV.mmkvWithID(name)

    fun containKey(key: String): Boolean = kv.containsKey(key)

    /**
     * A null from MMKV also falls back to defaultValue, so the result is never null.
     */
    fun decodeString(key: String, defaultValue: String): String = kv.decodeString(key, defaultValue) ?: defaultValue

    fun encode(key: String, value: String): Boolean = kv.encode(key, value)

    fun removeKey(key: String) = kv.removeValueForKey(key)

    fun clearAll() = kv.clearAll()
}
