/*
 * Assessment outcomes, each paired with a fixed integer code; SUCCESS is zero.
 */
package com.draretra.lib.lua.azure.assessment

enum class AssessmentErrorCode(val code: Int) {
    SUCCESS(0),
    INIT_SDK_ERROR(1),
    FAILED(2),
    CANCEL(3),
    ERROR(4),
    NO_VOICE(5),
    NO_MATCH(6)
}
