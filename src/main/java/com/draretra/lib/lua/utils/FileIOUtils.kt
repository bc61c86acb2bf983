package com.draretra.lib.lua.utils

import java.io.File

object FileIOUtils {
    /** The arrays one after another; null for an empty list. */
    fun mergeMultipleByte(list: List<ByteArray>): ByteArray? =
        if (list.isEmpty()) null else list.reduce { all, next -> all + next }

    /** Writes the bytes to the path, creating its folder; false when it fails. */
    fun writeFileFromBytesByStream(path: String, bytes: ByteArray): Boolean = try {
        File(path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        true
    } catch (e: Exception) {
        false
    }

    /** The file's bytes, or null when it can't be read. */
    fun readFile(file: File): ByteArray? = try {
        file.readBytes()
    } catch (e: Exception) {
        null
    }
}
