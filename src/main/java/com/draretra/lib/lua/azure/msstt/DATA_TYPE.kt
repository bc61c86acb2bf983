/*
 * Two enum constants, MICROPHONE and STREAM, with no other members or logic.
 */
package com.draretra.lib.lua.azure.msstt

enum class DATA_TYPE {
    MICROPHONE,
    STREAM
}
