/*
 * Outcome of one plugin's token request, where code 0 means success.
 */
package com.draretra.lib.push

class PushResult(
    var code: Int = 0,
    var reason: String? = null,
    val type: Int = 0,
    var token: String?
) {
    val isSuccess: Boolean
        get() = code == 0
}
