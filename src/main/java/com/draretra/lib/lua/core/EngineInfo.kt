/*
 * Holds the header fields, key blocks and decoded script text produced by EngineDecryptHelper.
 * equals compares the key arrays by content but ignores dataLen and scriptData. hashCode uses only
 * version, service, env, timestamp and envMethod, all of which equals also compares, so equal
 * objects hash alike.
 */
package com.draretra.lib.lua.core

internal data class EngineInfo(
    val version:Short,
    val service:String,
    val env:Short,
    val timestamp:Long,
    val envMethod:Short,
    val plainKeyLen:Int,
    val plainKey:ByteArray,
    val encKeyLen:Int,
    val encKey:ByteArray,
    val dataLen:Int,
    val scriptData:String
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EngineInfo

        if (version != other.version) return false
        if (service != other.service) return false
        if (env != other.env) return false
        if (timestamp != other.timestamp) return false
        if (envMethod != other.envMethod) return false
        if (plainKeyLen != other.plainKeyLen) return false
        // contentEquals compares the bytes themselves; plain != on arrays would compare
        // references.
        if (!plainKey.contentEquals(other.plainKey)) return false
        if (encKeyLen != other.encKeyLen) return false
        if (!encKey.contentEquals(other.encKey)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version.toInt()
        result = 31 * result + service.hashCode()
        // Short fields are widened to Int before they are added.
        result = 31 * result + env
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + envMethod
        return result
    }

    override fun toString(): String {
        // scriptData is left out of the text. The ByteArray fields print with the default array
        // toString, which shows type and identity rather than the bytes.
        return "[Engine-Info:{version:$version,service:$service,env:$env,timestamp:$timestamp,envMethod:$envMethod,plainKeyLen:$plainKeyLen,plainKey:$plainKey,encKeyLen:$encKeyLen,encKey:$encKey,dataLen:$dataLen}]"
    }

}
