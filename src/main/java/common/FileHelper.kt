/*
 * Hands MD5 work to MD5.md5File and writes bytes after creating the parent folder.
 */
package common

import com.draretra.lib.lua.utils.MD5
import java.io.File

object FileHelper {
    fun getFileMd5(file: File): String? = MD5.md5File(file)

    fun writeBytesToFile(bytes: ByteArray, file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
