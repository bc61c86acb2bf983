/*
 * Wraps an InputStream in a lazily created DataInputStream and reads bytes, numbers and UTF-8
 * strings through CIOUtil. Missing data or read errors become fallback values instead of
 * exceptions, except in readLong.
 */
package com.draretra.lib.lua.utils

import android.util.Log

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

class DataConversion(val inputStream: InputStream) {

    private val stream by lazy { DataInputStream(inputStream) }


    /**
     * Touching stream here also creates the wrapper if nothing has been read yet.
     */
    fun close() {
        stream.close()
        inputStream.close()
    }

    fun readByte(): Byte {
        return if (stream.available() > 0) stream.read().toByte() else -1
    }

    /**
     * Any exception is logged and gives null, which readString passes on.
     */
    fun readData(length: Int): ByteArray? {
        try {
            return CIOUtil.readBytes(stream, length)
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
        return null
    }

    /**
     * Returns 0 when available() reports no bytes or when an IOException occurs.
     */
    fun readInt(): Int {
        try {
            if (stream.available() > 0) {
                return CIOUtil.readInt(stream)
            }
        } catch (e: IOException) {
            Log.e(TAG, "", e)
        }
        return 0
    }

    fun readLong(): Long {
        return CIOUtil.readLong(stream)
    }

    fun readShort(): Short {
        try {
            if (stream.available() > 0) {
                return CIOUtil.readShort(stream)
            }
        } catch (e: IOException) {
            Log.e(TAG, "", e)
        }
        return 0
    }

    fun readString(len: Int): String? {
        val data = readData(len)
        return if (data == null) {
            null
        } else {
            String(data, Charsets.UTF_8)
        }
    }


    companion object {

        private const val TAG = "DataConversion"

    }

}
