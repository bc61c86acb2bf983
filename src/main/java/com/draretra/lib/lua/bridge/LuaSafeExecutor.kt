/*
 * Runs named Lua methods of a LuaContext on one HandlerThread. executeMethodAsync suspends the
 * caller and always posts the call to that thread. executeMethodSync runs the call inline when it
 * is already on that thread. Otherwise it posts the call and blocks until it finishes or times
 * out. Both paths go through executeMethodInternal, which flattens the arguments, converts them to
 * LuaValue, calls context.callMethod and retries on failure. luaThread and luaHandler are shared
 * by every call, and initialize replaces them once destroy has quit the thread.
 */
package com.draretra.lib.lua.bridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.utils.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Lua线程安全执行器
 * 在专用的Lua线程中执行Lua方法，
 * 已在Lua线程中时直接执行，避免线程切换
 */
object LuaSafeExecutor {

    private const val TAG = "LuaSafeExecutor"
    /**
     * Milliseconds, used both by withTimeout and by latch.await.
     */
    private const val DEFAULT_TIMEOUT = 15000L  // 15秒
    /**
     * Retry numbers start at 0, so a failing call runs at most three times (attempts 0, 1 and 2).
     * At attempt 2 the check retryCount >= 2 rethrows the error.
     */
    private const val MAX_RETRY_COUNT = 2

    // 使用HandlerThread确保Lua在专用线程执行
    private var luaThread = HandlerThread("LuaExecutorThread").apply {
        start()
    }

    /**
     * Runnables posted here run one at a time, in posting order, on luaThread.
     */
    private var luaHandler = Handler(luaThread.looper)

    // 标记执行器是否已初始化
    private val isInitialized = AtomicBoolean(false)

    // Lua线程的Looper
    @JvmStatic
    val luaLooper: Looper get() = luaThread.looper

    // 检查当前是否在Lua线程
    @JvmStatic
    fun isOnLuaThread(): Boolean {
        // A thread without a Looper gets null here, so the check is false.
        return Looper.myLooper() == luaThread.looper
    }

    // 销毁Lua线程
    fun destroy() {
        // The thread is started when the object loads, but the flag starts false. A destroy before
        // any initialize therefore does nothing. Pending messages are removed before the quit, so
        // queued calls never run and their callers hit their timeouts.
        if (isInitialized.compareAndSet(true, false)) {
            luaHandler.removeCallbacksAndMessages(null)
            luaThread.quitSafely()
            Logger.i(TAG, "LuaSafeExecutor destroyed")
        }
    }

    // 初始化Lua线程
    fun initialize() {
        // After destroy the old thread has quit and is no longer alive, so a fresh thread and
        // handler take its place.
        if (isInitialized.compareAndSet(false, true)) {
            // A destroyed executor gets a new thread.
            if (!luaThread.isAlive) {
                luaThread = HandlerThread("LuaExecutorThread").apply { start() }
                luaHandler = Handler(luaThread.looper)
            }
            Logger.i(TAG, "LuaSafeExecutor initialized on thread: ${luaThread.name}")
        }
    }

    /**
     * 安全执行方法（强制在Lua线程执行）
     *
     * @param context Lua上下文
     * @param method 方法名
     * @param args 参数
     * @param timeout 超时时间
     * @return 执行结果
     */
    @JvmStatic
    @JvmOverloads
    suspend fun executeMethodAsync(
        context: LuaContext,
        method: String,
        args: Array<Any?>? = null,
        timeout: Long = DEFAULT_TIMEOUT
    ): Any? {
        // An empty method name returns null at once and never reaches the Lua thread.
        if (method.isEmpty()) {
            Logger.w(TAG, "executeMethodAsync: method is empty")
            return null
        }

        // When the timeout expires, the caller gets a TimeoutCancellationException. The posted
        // runnable stays queued and may still run later. Its resume on the already cancelled
        // continuation is then ignored.
        return withTimeout(timeout) {
            suspendCancellableCoroutine { continuation ->
                luaHandler.post {
                    try {
                        val result = executeMethodInternal(context, method, args, 0)
                        continuation.resume(result)
                    } catch (e: Throwable) {
                        Logger.e(TAG, "executeMethodAsync error: $method", e)
                        continuation.resume(null)
                    }
                }

                // Cancellation only logs; the posted work is not removed from the handler.
                continuation.invokeOnCancellation {
                    Logger.w(TAG, "executeMethodAsync cancelled: $method")
                }
            }
        }
    }

    /**
     * 同步执行方法（强制在Lua线程执行）
     */
    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun executeMethodSync(
        context: LuaContext,
        method: String,
        args: Array<Any?>? = null,
        timeout: Long = DEFAULT_TIMEOUT
    ): LuaValue? {
        if (method.isEmpty()) {
            Logger.w(TAG, "executeMethodSync: method is empty")
            return null
        }

        // 如果已经在Lua线程中，直接执行，避免线程切换开销
        if (Looper.myLooper() == luaThread.looper) {
            return executeMethodInternal(context, method, args, 0)
        }

        // 否则同步等待到Lua线程执行完成
        val latch = CountDownLatch(1)
        // Written on the Lua thread and read after await; the latch countDown/await pair makes
        // those writes visible to this thread.
        var result: LuaValue? = null
        var exception: Throwable? = null

        luaHandler.post {
            try {
                result = executeMethodInternal(context, method, args, 0)
            } catch (e: Throwable) {
                exception = e
                Logger.e(TAG, "executeMethodSync error", e)
            } finally {
                latch.countDown()
            }
        }

        // On timeout this returns null while the posted call may still run afterwards.
        val success = latch.await(timeout, TimeUnit.MILLISECONDS)
        if (!success) {
            Logger.e(TAG, "executeMethodSync timeout: $method, timeout=${timeout}ms")
            return null
        }

        // The exception is only logged. result stays null in this case, so the caller sees null.
        val error = exception
        if (error != null) {
            Logger.e(TAG, "executeMethodSync failed: $method", error)
        }

        return result
    }

    /**
     * 内部执行方法，失败时重试
     *
     * @param context Lua上下文
     * @param method 方法名
     * @param args 参数
     * @param retryCount 重试次数
     * @return 执行结果
     */
    @Throws(InterruptedException::class)
    fun executeMethodInternal(
        context: LuaContext,
        method: String,
        args: Array<Any?>?,
        retryCount: Int
    ): LuaValue? {
        try {
            var luaArgs: Array<LuaValue?>? = null

            // 安全转换参数，避免JNI崩溃
            if (args != null && args.isNotEmpty()) {
                val flattenedArgs = flattenArguments(args)
                luaArgs = convertToSafeLuaValues(flattenedArgs)
            }

            Logger.d(TAG, "executeMethodInternal: method=$method, args=${luaArgs?.size ?: 0}, retry=$retryCount")

            val result = context.callMethod(method, luaArgs)

            // 清理LuaValue对象
            luaArgs?.forEach { value ->
                if (value != null) {
                    releaseValueSafely(value)
                }
            }

            return result

        } catch (e: Throwable) {
            Logger.e(TAG, "executeMethodInternal error: $method, retry=$retryCount", e)

            // 超过重试次数或JNI崩溃时不重试，直接抛出
            if (retryCount >= MAX_RETRY_COUNT || isNativeCrash(e)) {
                throw e
            }

            // 自动重试
            Logger.w(TAG, "Retrying method: $method, attempt=${retryCount + 1}")
            // This sleep blocks the current thread, normally the Lua thread, for 100 ms per retry.
            // A call that fails three times holds up other queued work for at least 200 ms.
            Thread.sleep(100)  // 延迟重试
            // Retries start again from the raw args, so flattening and conversion are repeated on
            // each attempt.
            return executeMethodInternal(context, method, args, retryCount + 1)
        }
    }

    /**
     * 安全转换参数到LuaValue（避免JNI问题）
     * 确保复杂对象被正确处理
     */
    private fun convertToSafeLuaValues(args: Array<Any?>): Array<LuaValue?> {
        // The result has the same length as args, and each slot is filled, even when conversion
        // fails.
        val convertedValues = arrayOfNulls<LuaValue?>(args.size)

        for (i in args.indices) {
            try {
                val arg: Any? = args[i]
                convertedValues[i] = when {
                    // A null argument becomes an empty LuaValue from the no-argument constructor,
                    // not a null slot.
                    arg == null -> LuaValue()

                    arg is String -> LuaValue(arg)

                    arg is Int -> LuaValue(arg)
                    // Long and Float are widened to Double. A Long above 2^53, such as
                    // 9007199254740993, loses precision.
                    arg is Long -> LuaValue(arg.toDouble())
                    arg is Float -> LuaValue(arg.toDouble())
                    arg is Double -> LuaValue(arg)

                    arg is Boolean -> LuaValue(arg)

                    arg is ByteArray -> LuaValue(arg)

                    // Map 和 List 直接使用 SDK 的构造器转换
                    arg is Map<*, *> -> LuaValue(arg)
                    arg is List<*> -> LuaValue(arg)

                    // 已经是LuaValue
                    arg is LuaValue -> arg

                    // 其他对象直接转字符串
                    else -> LuaValue(arg.toString())
                }
            } catch (ex: Throwable) {
                // One failed argument is replaced by an empty value, and the remaining arguments
                // are still converted.
                Logger.e(TAG, "Error converting arg[$i] to LuaValue", ex)
                // 失败时用空值替代，而不是崩溃
                convertedValues[i] = LuaValue()
            }
        }

        return convertedValues
    }

    /**
     * 扁平化参数：将复杂对象转换为简单类型、Map、List或字符串
     * 避免JNI传递复杂数据结构
     */
    private fun flattenArguments(args: Array<Any?>): Array<Any?> {
        // At the top level only Int, Long, Float and Double are kept as numbers. A Short, Byte or
        // BigDecimal argument falls to the else branch and becomes a string, while nested numbers
        // in maps and lists stay numbers.
        return args.map { arg ->
            when {
                arg == null -> null

                // 简单类型直接传递
                arg is String -> arg

                arg is Int || arg is Long || arg is Float || arg is Double -> arg

                arg is Boolean -> arg

                arg is ByteArray -> arg

                // 复杂对象转为Map或保持原状
                arg is Map<*, *> -> flattenMap(arg)
                arg is List<*> -> flattenList(arg)

                // 已经是LuaValue
                arg is LuaValue -> arg

                // 其他复杂对象转为字符串
                else -> {
                    Logger.w(TAG, "Complex object converted to string: ${arg.javaClass.simpleName}")
                    arg.toString()
                }
            }
        }.toTypedArray()
    }

    /**
     * 扁平化Map，确保只包含简单类型
     */
    private fun flattenMap(map: Map<*, *>): Map<String, Any?> {
        // Entries with a null key are dropped, and keys are stringified. Keys 1 and "1" therefore
        // both map to "1", and the later entry in iteration order wins.
        val result = mutableMapOf<String, Any?>()
        for ((key, value) in map) {
            if (key == null) continue
            val keyStr = key.toString()
            val flatValue: Any? = when {
                value == null -> null
                value is String -> value
                value is Number -> value
                value is Boolean -> value
                value is ByteArray -> value
                value is Map<*, *> -> flattenMap(value)
                value is List<*> -> flattenList(value)
                else -> value.toString()
            }
            result[keyStr] = flatValue
        }
        return result
    }

    // 扁平化List，确保只包含简单类型
    private fun flattenList(list: List<*>): List<Any?> {
        // Order and null items are preserved; only non-simple items are replaced.
        return list.map { item ->
            when {
                item == null -> null
                item is String -> item
                item is Number -> item
                item is Boolean -> item
                item is ByteArray -> item
                item is Map<*, *> -> flattenMap(item)
                item is List<*> -> flattenList(item)
                else -> item.toString()
            }
        }
    }

    /**
     * 安全释放LuaValue
     */
    private fun releaseValueSafely(value: LuaValue) {
        // 目前依赖垃圾回收，无需显式释放
    }

    // 检查是否是JNI崩溃
    private fun isNativeCrash(e: Throwable): Boolean {
        // A null message counts as empty, so such an error never matches and is retried.
        val message = e.message ?: ""
        return message.contains("JNI", ignoreCase = true) ||
               message.contains("native", ignoreCase = true) ||
               message.contains("SIGSEGV", ignoreCase = true) ||
               message.contains("SIGABRT", ignoreCase = true)
    }
}
