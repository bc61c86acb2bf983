/*
 * Writes bytes through FileHelper, with the arguments in the other order.
 */
package files

import common.FileHelper
import java.io.File

object ByteFileWriter {
    fun write(file: File, bytes: ByteArray) = FileHelper.writeBytesToFile(bytes, file)
}
