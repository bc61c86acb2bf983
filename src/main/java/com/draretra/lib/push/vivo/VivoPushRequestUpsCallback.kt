/*
 * Logs whether VUpsManager's turnOnPush succeeded, treating return code 0 as success; it has no
 * effect on the request result.
 */
package com.draretra.lib.push.vivo

import com.draretra.lib.push.core.LogUtils
import com.vivo.push.ups.CodeResult
import com.vivo.push.ups.UPSTurnCallback

internal object VivoPushRequestUpsCallback : UPSTurnCallback {
    override fun onResult(codeResult: CodeResult) {
        if (codeResult.returnCode == 0) {
            LogUtils.i("VivoPush", "统一推送联盟 初始化成功")
        } else {
            LogUtils.i("VivoPush", "统一推送联盟 初始化失败")
        }
    }
}
