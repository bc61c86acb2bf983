package utils

import java.io.File

object FileUtils {
    /** The size of everything under the folder (or of the file), in MB. */
    fun getFolderSize(file: File): Float =
        file.walkTopDown().filter { it.isFile }.sumOf { it.length() } / (1024f * 1024f)

    /** Deletes all under the folder; the folder stays, so a cache can be written again. */
    fun deleteDirectory(path: String) {
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Makes the folder if it doesn't exist; whether it exists now. */
    fun createOrExistsDir(path: String): Boolean = File(path).let { it.isDirectory || it.mkdirs() }
}
