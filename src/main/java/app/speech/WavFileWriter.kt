/*
 * Writes mono 16 kHz 16-bit PCM as a WAV file. The constructor truncates the file and writes a
 * 44-byte header with zero lengths, then each write appends raw sample bytes and adds them to a
 * count. close seeks back and rewrites the header with the real sizes, so the file's lengths are
 * correct only after close.
 */
package app.speech

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

class WavFileWriter(file: File) : OutputStream() {

    private val randomAccessFile = RandomAccessFile(file, "rw")
    private var bytesWritten = 0L

    init {
        randomAccessFile.setLength(0)
        writeHeader(0)
    }

    @Throws(IOException::class)
    private fun writeHeader(totalAudioLen: Long) {
        // 36 is the header size after the RIFF size field minus the data bytes (44 − 8); for
        // example 32000 audio bytes give 32036.
        val totalDataLen = totalAudioLen + 36

        randomAccessFile.writeBytes("RIFF")
        // Sizes are truncated to Int, so they hold only up to 2^31 − 1 bytes.
        writeInt32((totalDataLen).toInt())
        randomAccessFile.writeBytes("WAVE")
        randomAccessFile.writeBytes("fmt ")
        writeInt32(16) // fmt chunk size
        writeInt16(1) // PCM audio format
        writeInt16(1) // 1 channel (mono)
        writeInt32(16000) // sample rate
        writeInt32(32000) // byte rate (sample rate * bits per sample / 8 * channels)
        writeInt16(2) // block align (bits per sample / 8 * channels)
        writeInt16(16) // bits per sample
        randomAccessFile.writeBytes("data")
        writeInt32((totalAudioLen).toInt())
    }

    /**
     * Writes little-endian: 16000 (0x3E80) becomes the bytes 0x80, 0x3E, 0x00, 0x00.
     */
    private fun writeInt32(value: Int) {
        randomAccessFile.write(value and 0xFF)
        randomAccessFile.write((value shr 8) and 0xFF)
        randomAccessFile.write((value shr 16) and 0xFF)
        randomAccessFile.write((value shr 24) and 0xFF)
    }

    private fun writeInt16(value: Int) {
        randomAccessFile.write(value and 0xFF)
        randomAccessFile.write((value shr 8) and 0xFF)
    }

    override fun close() {
        // The header has a fixed length, so rewriting it at offset 0 leaves the audio bytes
        // untouched.
        randomAccessFile.seek(0)
        writeHeader(bytesWritten)
        randomAccessFile.close()
    }

    override fun flush() {
        // RandomAccessFile keeps no buffer of its own, so flushing means forcing the written bytes
        // to the device.
        randomAccessFile.fd.sync()
    }

    override fun write(b: Int) {
        randomAccessFile.write(b)
        bytesWritten++
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        randomAccessFile.write(b, off, len)
        bytesWritten += len.toLong()
    }
}
