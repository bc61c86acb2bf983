/*
 * Deletes a file, or a whole folder tree, given as a path or a File.
 */
package fileutils

import java.io.File

object FileCleaner {
    fun deletePath(path: String) {
        deleteFile(File(path))
    }

    fun deleteFile(file: File) {
        file.deleteRecursively()
    }
}
