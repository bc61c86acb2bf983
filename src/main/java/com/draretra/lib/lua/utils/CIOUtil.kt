/*
 * Reads fixed-size fields from a DataInputStream and swaps their byte order.
 */
package com.draretra.lib.lua.utils

import java.io.DataInputStream

/**
 * Reads the fields of the engine file, which are little-endian.
 */
object CIOUtil {
    fun readBytes(stream: DataInputStream, length: Int): ByteArray = ByteArray(length).also { stream.readFully(it) }

    /**
     * DataInputStream reads big-endian, so reversing the bytes gives the little-endian value:
     * bytes 01 00 00 00 read as 1.
     */
    fun readInt(stream: DataInputStream): Int = Integer.reverseBytes(stream.readInt())

    fun readLong(stream: DataInputStream): Long = java.lang.Long.reverseBytes(stream.readLong())

    fun readShort(stream: DataInputStream): Short = java.lang.Short.reverseBytes(stream.readShort())
}
