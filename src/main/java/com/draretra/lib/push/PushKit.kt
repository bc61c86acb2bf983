/*
 * Static entry point that forwards each push operation to the PushManager singleton. When the
 * module is not yet initialised, it starts initialisation through RouterManager. register checks
 * whether the module is ready: if so it acts at once, otherwise it acts in the lambda passed to
 * RouterManager.init. In either case it calls onModuleConfig and then sends the token request.
 */
package com.draretra.lib.push

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.draretra.lib.push.core.ILog
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RouterManager

class PushKit {
    companion object {
        const val TAG = "PushKit"
        fun setLogger(logger: ILog) {
            LogUtils.setLogger(logger)
        }

        fun register(
            application: Application,
            areaCode: String?,
            callback: IPushCallback
        ) {
            // The callback is stored before either branch, so it is already set when the request
            // runs, whether that request runs at once or later from the init lambda.
            PushManager.getInstance().pushCallback = callback
            if (PushManager.getInstance().moduleInited()) {
                LogUtils.i(TAG, "register request when module inited")
                callback.onModuleConfig()
                PushManager.getInstance().request(application.applicationContext, areaCode)
            } else {
                LogUtils.i(TAG, "register init module")
                // This lambda keeps the same order as the branch above, with onModuleConfig before
                // request, so callers see one sequence either way.
                RouterManager.getInstance().init(application) {
                    LogUtils.i(TAG, "register request when module inited 1")
                    callback.onModuleConfig()
                    PushManager.getInstance().request(application.applicationContext, areaCode)
                }
            }

        }

        /**
         * Uses the same init check as register but only signals onModuleConfig. It neither stores
         * the callback nor requests a token.
         */
        fun waitPushInit(
            application: Application,
            callback: IPushCallback
        ) {
            if (PushManager.getInstance().moduleInited()) {
                LogUtils.i(TAG, "waitPushInit request when module inited")
                callback.onModuleConfig()
            } else {
                RouterManager.getInstance().init(application) {
                    callback.onModuleConfig()
                }
            }
        }


        /**
         * Returns whatever PushManager.initSp yields, which is typed as nullable.
         */
        fun getSp(context: Context): SharedPreferences? {
            return PushManager.getInstance().initSp(context)
        }

        fun clearSp(context: Context) {
            PushManager.getInstance().clearSpCache(context)
        }

        fun inflatePushDataFromBundle(type: Byte, bundle: Bundle?): Map<String, String> {
            return PushManager.getInstance().inflatePushDataFromBundle(type, bundle)
        }

        fun setAutoInitEnable(autoInitEnable: Boolean) {
            PushManager.getInstance().setAutoInitEnable(autoInitEnable)
        }

        fun unRegister(context: Context) {
            PushManager.getInstance().unRegister(context)
            // The callback is cleared only after PushManager.unRegister returns, so it stays set
            // while unregistration runs.
            PushManager.getInstance().pushCallback = null
        }
    }
}
