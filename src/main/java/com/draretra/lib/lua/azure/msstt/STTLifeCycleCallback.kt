package com.draretra.lib.lua.azure.msstt

/**
 * Told when live recognition starts and stops.
 */
interface STTLifeCycleCallback {
    fun onSTTStart()

    fun onSTTStop()
}
