/*
 * Base for one push channel, identified by a type byte. A subclass gets a token through request
 * and reports it with onTokenResult, which passes it on to whatever pluginCallback is attached.
 */
package com.draretra.lib.push

import android.content.Context
import android.os.Bundle

abstract class IPush(val type: Byte, val priority: Int = 0) {
    var pluginCallback: IPluginCallback? = null
    abstract suspend fun request(context: Context): Any?

    open fun unRegister(context: Context) {}

    open fun onTokenResult(pushResult: PushResult) {
        pluginCallback?.onNewToken(pushResult)
    }

    abstract fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String>

    abstract fun guessConditional(context: Context, areaCode: String?): Boolean

    open fun setAutoInitEnable(enable: Boolean) {}

    /**
     * Equality and hashCode use only type, so two channels with the same type byte count as one in
     * sets and maps, whatever their priority.
     */
    override fun equals(other: Any?): Boolean {

        (other as? IPush)?.let {
            return type == it.type
        }
        return false
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }
}
