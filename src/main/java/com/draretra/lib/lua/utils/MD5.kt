package com.draretra.lib.lua.utils

import java.io.File
import java.security.MessageDigest

object MD5 {
    /** The file's MD5 in lower-case hex, or null when it can't be read. */
    fun md5File(file: File): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var count: Int
            while (input.read(buffer).also { count = it } > 0) {
                digest.update(buffer, 0, count)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
