package com.draretra.lib.lua.utils

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 16-bit PCM WAV files: building one from PCM, and joining several into one.
 */
object WavMergeUtil {
    private const val HEADER = 44

    /** The PCM (16-bit samples) with a 44-byte WAV header in front. */
    fun pcmToWav(pcmData: ByteArray, channels: Int, sampleRate: Int): ByteArray? {
        if (channels <= 0 || sampleRate <= 0) {
            return null
        }
        return header(pcmData.size, channels, sampleRate) + pcmData
    }

    /**
     * Writes the audio of the WAV files at the paths, one after another, to out, in the format of
     * the first; the scratch file cacheDir/temp_output.wav is written first, then moved to out.
     */
    fun mergeWav(paths: List<String>, out: File, cacheDir: String?): Boolean = try {
        val temp = File(cacheDir ?: out.parent, "temp_output.wav")
        val first = File(paths.first()).readBytes()
        val format = ByteBuffer.wrap(first, 22, 6).order(ByteOrder.LITTLE_ENDIAN)
        val channels = format.short.toInt()
        val sampleRate = format.int
        temp.outputStream().use { output ->
            output.write(header(0, channels, sampleRate))
            var total = 0
            for (path in paths) {
                val bytes = File(path).readBytes()
                output.write(bytes, HEADER, bytes.size - HEADER)
                total += bytes.size - HEADER
            }
            output.flush()
            RandomAccessFile(temp, "rw").use { it.write(header(total, channels, sampleRate)) }
        }
        out.parentFile?.mkdirs()
        temp.copyTo(out, overwrite = true)
        temp.delete()
        true
    } catch (e: Exception) {
        Logger.e("WavMergeUtil", e)
        false
    }

    private fun header(dataSize: Int, channels: Int, sampleRate: Int): ByteArray =
        ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put("data".toByteArray()).putInt(dataSize)
            .array()
}
