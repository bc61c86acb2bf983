/*
 * Decodes a binary engine package from a stream into an EngineInfo. It reads fixed header fields,
 * then three length-prefixed byte blocks. KeyMixer combines those blocks into script text, which
 * is decoded as UTF-8. Null comes back when any block or the mix result is null, or when any read
 * throws.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.utils.DataConversion

import java.io.InputStream

import crypto.KeyMixer

internal object EngineDecryptHelper {
    fun decodeEngine(stream: InputStream): EngineInfo? {
        val conversion = DataConversion(stream)
        //读头部数据
        return try {
            // The read order is fixed and must match the stream's layout: short, 4-char string,
            // short, long, short, then an int length followed by that many bytes, three times.
            val version = conversion.readShort()
            val service = conversion.readString(4).orEmpty()
            val env = conversion.readShort()
            val timestamp = conversion.readLong()
            val envMethod = conversion.readShort()
            val plainKeyLen = conversion.readInt()
            val plainKey = conversion.readData(plainKeyLen)
            val encKeyLen = conversion.readInt()
            val encKey = conversion.readData(encKeyLen)
            val dataLen = conversion.readInt()
            val data = conversion.readData(dataLen)
             if (null == plainKey||null == encKey||null == data) {
                null
            } else{
                 // The first two blocks are mixed first, and that result is then mixed with the
                 // data block.
                 val mixer = KeyMixer.mix(KeyMixer.mix(plainKey, encKey), data)
                 if (mixer == null) {
                     null
                 }else{
                     val mData = String(mixer, Charsets.UTF_8)
                     EngineInfo(
                         version,
                         service.trim(),
                         env,
                         timestamp,
                         envMethod,
                         plainKeyLen,
                         plainKey,
                         encKeyLen,
                         encKey,
                         dataLen,
                         mData
                     )
                 }
             }
        } catch (ex:Exception){
            // Any read or decode failure is logged here and turned into a null result.
            ex.printStackTrace()
            null
        }finally {
            // The wrapper is closed on every path, including null results and exceptions.
            conversion.close()
        }
    }

}
