/*
 * Manages a set of registered push plugins. It collects their tokens, merges later token updates
 * and passes results and online messages on to callbacks. registerPlugin links each plugin to the
 * shared plugin callback. request then loads the asset config, resets the shared result lists, and
 * asks the high-priority plugins first; it asks the low-priority ones only if no token came back.
 * Later plugin tokens go through onPluginTokenUpdate, which patches cacheResult and successResult
 * in place, so those updates are ignored until request has created the lists.
 */
package com.draretra.lib.push

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.draretra.lib.push.core.LogUtils
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class PushManager {

    companion object {
        const val SP_KEY_GETUI_PUSH_RECEIVE = "gt_push_receive"
        const val SP_KEY_GETUI_PUSH_OPEN = "gt_push_open"
        const val SP_KEY_GETUI_WAKE_UP = "wake_up"
        const val PUSH_PRIORITY_HIGH = 0
        const val PUSH_PRIORITY_LOW = 1
        const val TAG = "PushManager"

        /**
         * The lazy delegate uses its default synchronized mode, so concurrent first access still
         * builds only one PushManager.
         */
        val instance by lazy {
            LogUtils.i(TAG, "init PushManager")
            PushManager()
        }

        /**
         * Java callers see this as obtainInstance().
         */
        @JvmName("obtainInstance")
        fun getInstance() = instance
    }

    /**
     * Filled by notifyOnlineMessage through postValue, so callers may post from any thread while
     * observers run on the main thread.
     */
    val onlineMessageNotifyLive by lazy {
        MutableLiveData<Map<String, String>>()
    }

    private val pushPlugins = CopyOnWriteArrayList<IPush>()
    var pushCallback: IPushCallback? = null
    var waitingPushCallback: IPushCallback? = null

    /**
     * Both lists stay null until request runs, and each request replaces them with new empty
     * lists.
     */
    var cacheResult: CopyOnWriteArrayList<PushResult>? = null
    var successResult: CopyOnWriteArrayList<PushResult>? = null
    var configJSON: JSONObject? = null
    var pushSp: SharedPreferences? = null

    /**
     * Loads the whole asset into memory and parses it as one JSON object into configJSON. A
     * missing asset becomes a RuntimeException. A read or parse error is only logged, which leaves
     * configJSON at its previous value.
     */
    private fun readConfig(context: Context) {
        try {
            val input = context.assets.open("ht-other-push.json")
            try {
                val buff = ByteArray(1024)
                var len: Int
                val os = ByteArrayOutputStream()
                while (input.read(buff).also { len = it } > 0) {
                    os.write(buff, 0, len)
                }
                val bytes = os.toByteArray()
                val t = String(bytes, Charsets.UTF_8)
                configJSON = JSONObject(t)
                os.flush()
                os.close()
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            } finally {
                input.close()
            }
        } catch (e: FileNotFoundException) {
            throw RuntimeException("You have not create a ht-other-push.json to your assets folder.")
        }
    }

    // Requests tokens in parallel from all matching plugins of the given priority and collects the results.
    private suspend fun requestByPriority(context: Context, areaCode: String?, priority: Int) {
        val taskList = ArrayList<Deferred<PushResult>>()
        pushPlugins.forEach { push: IPush ->
            try {
                if (push.priority == priority &&
                    push.guessConditional(context, areaCode)
                ) {
                    taskList.add(
                        GlobalScope.async {
                            push.request(context) as PushResult
                        }
                    )
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            }
        }
        LogUtils.i(TAG, "request task list:${taskList.size}")
        // Results are awaited in plugin registration order. A successful result with an empty
        // token is turned into a failure (code -1), and every result, success or not, goes into
        // cacheResult.
        taskList.forEach {
            val r = it.await()
            if (r.isSuccess) {
                if (!TextUtils.isEmpty(r.token)) {
                    successResult?.add(r)
                } else {
                    r.code = -1
                    r.reason = "token null"
                }
            }
            cacheResult?.add(r)
        }
    }

    /**
     * Handed to every registered plugin so its later tokens reach onPluginTokenUpdate.
     */
    private val pluginCallback = object : IPluginCallback {
        override fun onNewToken(result: PushResult?) {
            onPluginTokenUpdate(result)
        }
    }

    fun clearSpCache(context: Context?) {
        if (context == null) return
        if (pushSp == null) {
            pushSp = initSp(context)
        }
        if (pushSp != null) {
            val editor = (pushSp as SharedPreferences).edit()
            editor.clear()
            // commit writes synchronously, so the preferences are empty when this returns.
            editor.commit()
        } else {
            LogUtils.i(TAG, "pushSp null")
        }
    }

    /**
     * Returns null when the config has not been read yet or has no object under that key.
     */
    fun getPushConfig(type: String): JSONObject? {
        return configJSON?.optJSONObject(type)
    }

    fun inflatePushDataFromBundle(type: Byte, bundle: Bundle?): Map<String, String> {
        // Uses the first registered plugin whose type matches; with no match the result is an
        // empty map.
        return pushPlugins.find {
            it.type == type
        }?.inflatePushDataFromBundle(bundle) ?: LinkedHashMap()
    }

    /**
     * Reuses the cached preferences if present, otherwise opens the "push" file through the
     * application context to avoid holding an Activity.
     */
    fun initSp(context: Context): SharedPreferences? {
        return pushSp ?: context.applicationContext
            .getSharedPreferences("push", Context.MODE_PRIVATE)
    }

    /**
     * True as soon as any plugin has been registered, whether or not request has run.
     */
    fun moduleInited(): Boolean {
        return pushPlugins.size > 0
    }

    fun notifyOnlineMessage(data: Map<String, String>) {
        onlineMessageNotifyLive.postValue(data)
    }

    fun onGeTuiWatchCallback(bundle: Bundle?) {
        pushCallback?.onGeTuiWatchCallBack(bundle)
    }

    /**
     * Synchronized because plugins may report tokens from different threads while the lists are
     * updated in place.
     */
    @Synchronized
    fun onPluginTokenUpdate(result: PushResult?) {
        LogUtils.i(TAG, "onPluginTokenUpdate result:${result?.type}=>${result?.token}")
        if (cacheResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when cacheResult is null")
            return
        }
        if (successResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when successResult is null")
            return
        }
        var cacheExists = false
        // Only a successful result can match an entry, and only by type. A failed result is
        // therefore always appended below, while a success overwrites the first entry of the same
        // type and marks it as code 0.
        for (item in cacheResult!!) {
            try {
                if (result != null && result.isSuccess && item.type == result.type) {
                    cacheExists = true
                    LogUtils.i(
                        TAG,
                        "onPluginTokenUpdate type=${result.type},token=${result.token}"
                    )
                    item.token = result.token
                    item.code = 0
                    break
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            }
        }

        if (!cacheExists && result != null) {
            cacheResult!!.add(result)
        }

        var successExists = false
        // Matching works the same way here, and pushCallback is notified only when an entry
        // actually changed or a new success was added.
        for (item in successResult!!) {
            try {
                if (result != null && result.isSuccess && item.type == result.type) {
                    successExists = true
                    LogUtils.i(
                        TAG,
                        "onPluginTokenUpdate successResult type=${result.type}," +
                            "token=${result.token}"
                    )
                    item.token = result.token
                    item.code = 0
                    pushCallback?.onUpdated(cacheResult, successResult)
                    break
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            }
        }
        if (!successExists && result != null && result.isSuccess) {
            LogUtils.i(TAG, "onPluginTokenUpdate add a new updated token type=${result.type}")
            successResult!!.add(result)
            pushCallback?.onUpdated(cacheResult, successResult)
        }
    }

    fun onTokenResult(result: PushResult) {
        pushPlugins.forEach {
            it.onTokenResult(result)
        }
    }

    fun putCacheToSp(context: Context?, key: String, value: String) {
        if (context == null) return
        if (pushSp == null) {
            pushSp = initSp(context)
        }
        if (pushSp != null) {
            val editor = (pushSp as SharedPreferences).edit()
            editor.putString(key, value)
            editor.commit()
        } else {
            LogUtils.i(TAG, "pushSp null")
        }
    }

    /**
     * observeForever ignores lifecycle, so each observer must be removed with
     * unRegisterOnlineMessageLive.
     */
    fun registerOnlineMessageLive(observer: Observer<Map<String, String>>) {
        onlineMessageNotifyLive.observeForever(observer)
    }

    /**
     * Duplicates are detected through contains, so registering the same plugin twice keeps a
     * single entry and callback.
     */
    fun registerPlugin(plugin: IPush) {
        if (!pushPlugins.contains(plugin)) {
            plugin.pluginCallback = pluginCallback
            pushPlugins.add(plugin)
        }
    }

    /**
     * Steps run in order on a background coroutine. Config and preferences come first, then fresh
     * result lists, then high-priority plugins. For example, if none of those returns a non-empty
     * token, the low-priority plugins are tried. Both callbacks then receive the final lists.
     */
    fun request(context: Context, areaCode: String?) {
        GlobalScope.launch {
            readConfig(context)
            pushSp = initSp(context)
            cacheResult = CopyOnWriteArrayList()
            successResult = CopyOnWriteArrayList()
            requestByPriority(context, areaCode, PUSH_PRIORITY_HIGH)
            if (successResult.isNullOrEmpty()) {
                requestByPriority(context, areaCode, PUSH_PRIORITY_LOW)
            }
            pushCallback?.onUpdated(cacheResult, successResult)
            waitingPushCallback?.onUpdated(cacheResult, successResult)
        }
    }

    fun setAutoInitEnable(value: Boolean) {
        if (pushPlugins.size > 0) {
            pushPlugins.forEach {
                it.setAutoInitEnable(value)
            }
        }
    }

    fun unRegister(context: Context) {
        if (pushPlugins.size > 0) {
            pushPlugins.forEach {
                it.unRegister(context)
            }
        }
    }

    fun unRegisterOnlineMessageLive(observer: Observer<Map<String, String>>) {
        onlineMessageNotifyLive.removeObserver(observer)
    }
}
