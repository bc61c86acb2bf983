/*
 * Finds module classes listed in the app's manifest meta-data, creates each one and calls its
 * onCreate with the Application, then runs a callback. init launches a coroutine on the main
 * dispatcher. That coroutine suspends while initModules scans the meta-data on the IO dispatcher.
 * So the callback runs on the main thread only after the scan and every module's onCreate have
 * returned.
 */
package com.draretra.lib.push.core

import android.app.Application
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouterManager {

    private suspend fun initModules(application: Application) {
        LogUtils.i(TAG, "initModules start")
        withContext(Dispatchers.IO) {
            val pm = application.packageManager
            val info = pm.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            // An app with no meta-data has no modules, and the callback still runs.
            val bundle = info.metaData ?: return@withContext
            // Every meta-data entry whose value is "ModuleConfig" names a BaseModuleConfig class
            for (key in bundle.keySet()) {
                val value = bundle.getString(key)
                if (value != null && value == "ModuleConfig") {
                    LogUtils.i(TAG, "module:$key = $value")
                    try {
                        // The key is used as a fully qualified class name. A missing class or a
                        // failing constructor is logged and skipped, and the scan goes on. Module
                        // onCreate calls therefore run on an IO thread.
                        val newInstance = Class.forName(key).newInstance()
                        if (newInstance is BaseModuleConfig) {
                            newInstance.onCreate(application)
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, e)
                    }
                }
            }
        }
    }

    fun init(application: Application, callback: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            initModules(application)
            callback()
            LogUtils.i(TAG, "init finish")
        }
    }


    companion object {
        const val TAG = "RouterManager"

        val instance by lazy {
            RouterManager()
        }

        @JvmName("obtainInstance")
        fun getInstance() = instance
    }
}
