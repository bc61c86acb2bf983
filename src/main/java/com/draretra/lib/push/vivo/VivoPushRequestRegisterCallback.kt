/*
 * Logs the outcome of VUpsManager token registration: return code 0 logs the token and any other
 * code logs a failure, without touching the coroutine.
 */
package com.draretra.lib.push.vivo

import com.draretra.lib.push.core.LogUtils
import com.vivo.push.ups.TokenResult
import com.vivo.push.ups.UPSRegisterCallback

internal object VivoPushRequestRegisterCallback: UPSRegisterCallback {
    override fun onResult(tokenResult: TokenResult) {
        if (tokenResult.returnCode == 0) {
            LogUtils.i("VivoPush", "统一推送联盟 注册成功 regID = ${tokenResult.token}")
        } else {
            LogUtils.i("VivoPush", "统一推送联盟 注册失败")
        }
    }
}
