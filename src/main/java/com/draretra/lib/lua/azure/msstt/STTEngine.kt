/*
 * Speech-to-text engine contract: translate byte data, register lifecycle callbacks, and stop.
 */
package com.draretra.lib.lua.azure.msstt

interface STTEngine {
    fun translate(taskId:String?,data: ByteArray?, callback: STTCallBack?)
    fun registerSttLifeCycleCallback(callback:STTLifeCycleCallback?)
    fun unRegisterSttLifeCycleCallback(callback:STTLifeCycleCallback?)
    fun stop()
}
