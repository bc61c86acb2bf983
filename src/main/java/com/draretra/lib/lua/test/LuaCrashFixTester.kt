/*
 * Runs diagnostic workloads against a LuaBridge and reports outcomes through Android Log lines at
 * TAG. Every test funnels into bridge.executeMethod with a method name and arguments, and treats a
 * non-null result as success where it counts at all. runAllTests runs the concurrency,
 * complex-argument, rapid-call, exception and memory tests in that order with one-second pauses,
 * while testTimeout and stressTest are called on their own. Counters are local to each test, and
 * stressTest uses the object's own monitor as the lock for its error count.
 */
package com.draretra.lib.lua.test

import android.util.Log
import com.draretra.lib.lua.LuaBridge
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Lua崩溃修复测试套件
 * 用于验证所有崩溃修复是否生效
 */
object LuaCrashFixTester {
    private const val TAG = "LuaCrashFixTester"

    // 1. 多线程并发测试
    suspend fun testMultiThreadConcurrency(bridge: LuaBridge): Int {
        // coroutineScope suspends until all 100 children finish; the returned Int is whatever
        // Log.i returns for the summary line.
        return coroutineScope {
            Log.i(TAG, "=== 开始多线程并发测试 ===")
            // Atomic counters are used because the launched bodies run at the same time on
            // Dispatchers.IO threads.
            val successCount = AtomicInteger(0)
            val failCount = AtomicInteger(0)
            val jobs = mutableListOf<Job>()

            val startTime = System.currentTimeMillis()

            // 同时执行100个Lua调用
            repeat(100) { i ->
                jobs.add(launch(Dispatchers.IO) {
                    // Each child catches its own Exception, so one failing call does not cancel
                    // its siblings, and each child that completes adds one to exactly one counter.
                    try {
                        val result = bridge.executeMethod(
                            "testMethod",
                            "arg$i",
                            i
                        )
                        if (result != null) {
                            successCount.incrementAndGet()
                        } else {
                            failCount.incrementAndGet()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Test $i failed", e)
                        failCount.incrementAndGet()
                    }
                })
            }

            // 等待所有任务完成
            jobs.joinAll()

            // Time is read after joinAll, so elapsed covers the slowest call; the average is
            // integer division, e.g. 250 ms total gives 2 ms per call.
            val endTime = System.currentTimeMillis()
            val elapsed = endTime - startTime

            return@coroutineScope Log.i(
                TAG,
                """
            并发测试完成:
            - 总数: 100
            - 成功: ${successCount.get()}
            - 失败: ${failCount.get()}
            - 耗时: ${elapsed}ms
            - 平均: ${elapsed / 100}ms/次
        """.trimIndent()
            )
        }
    }

    // 2. 复杂参数测试
    fun testComplexParameters(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始复杂参数测试 ===")

        try {
            // 嵌套Map和List
            val complexParams = mapOf(
                "level1" to mapOf(
                    "level2" to mapOf(
                        "level3" to "deep value",
                        "number" to 123
                    ),
                    "list" to listOf(1, 2, 3, 4, 5)
                ),
                "simpleValue" to "test",
                "boolValue" to true
            )

            // The nested maps and list go as a single argument, so the bridge has to convert
            // nested Kotlin collections; the result is only logged, never checked.
            val result = luaBridge.executeMethod("testComplexArgs", complexParams)
            Log.i(TAG, "复杂参数测试结果: $result")

        } catch (e: Exception) {
            Log.e(TAG, "复杂参数测试失败", e)
        }
    }

    // 3. 快速连续调用测试
    fun testRapidCalls(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始快速连续调用测试 ===")
        val startTime = System.currentTimeMillis()
        var successCount = 0

        // Calls run one after another on the caller's thread with no pause; a null result is not
        // counted as success, but no failure count is kept.
        repeat(100) { i ->
            try {
                val result = luaBridge.executeMethod(
                    "quickTest",
                    "call_$i"
                )
                if (result != null) successCount++
            } catch (e: Exception) {
                Log.e(TAG, "Quick call $i failed", e)
            }
        }

        val elapsed = System.currentTimeMillis() - startTime
        Log.i(
            TAG,
            """
        快速调用测试完成:
        - 总数: 100
        - 成功: $successCount
        - 总耗时: ${elapsed}ms
        - 平均: ${elapsed / 100}ms/次
    """.trimIndent()
        )
    }

    // 4. 异常处理测试
    fun testExceptionHandling(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始异常处理测试 ===")

        try {
            // 调用不存在的方法
            val result = luaBridge.executeMethod(
                "nonExistentMethod",
                "arg1"
            )
            // A null result is the expected outcome; a thrown Exception goes to the catch and is
            // logged as a failure.
            Log.i(TAG, "异常处理测试结果: $result (应该为null)")

        } catch (e: Exception) {
            Log.e(TAG, "异常处理测试失败", e)
        }
    }

    // 5. 内存泄漏测试
    fun testMemoryLeak(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始内存泄漏测试 ===")
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free memory, sampled before the first call as the baseline.
        val startMemory = runtime.totalMemory() - runtime.freeMemory()

        repeat(1000) { i ->
            try {
                luaBridge.executeMethod(
                    "memTest",
                    "data_$i"
                )
            } catch (e: Exception) {
                Log.e(TAG, "Memory test iteration $i failed", e)
            }

            // Fires at i = 0, 100, ..., 900, giving ten checkpoints, the first right after the
            // first call; System.gc only requests a collection, and the 100 ms sleep blocks the
            // thread to give it time.
            if (i % 100 == 0) {
                System.gc()
                Thread.sleep(100)

                val currentMemory = runtime.totalMemory() - runtime.freeMemory()
                val increased = currentMemory - startMemory
                // Dividing by 1024 twice truncates to whole megabytes, so growth under 1 MB shows
                // as 0 and a drop in usage shows as a negative number.
                Log.i(TAG, "迭代 $i, 内存增长: ${increased / 1024 / 1024}MB")
            }
        }

        System.gc()
        Thread.sleep(500)

        val endMemory = runtime.totalMemory() - runtime.freeMemory()
        val totalIncrease = endMemory - startMemory
        // The verdict uses this truncated value, e.g. 9.9 MB of growth becomes 9 and counts as
        // normal, while exactly 10 MB does not.
        val increaseMB = totalIncrease / 1024 / 1024

        Log.i(
            TAG,
            """
        内存泄漏测试完成:
        - 调用次数: 1000
        - 总内存增长: ${increaseMB}MB
        - 结论: ${if (increaseMB < 10) "正常" else "可能存在泄漏"}
    """.trimIndent()
        )
    }

    // 6. 超时测试
    suspend fun testTimeout(bridge: LuaBridge) {
        Log.i(TAG, "=== 开始超时保护测试 ===")

        val start = System.currentTimeMillis()
        // executeMethod is also called from the non-suspending tests here, so it is a plain
        // blocking call; the limit of 20000 ms is 20 seconds.
        try {
            // 这个调用可能需要很长时间
            withTimeout(20000) {
                val result = bridge.executeMethod("longRunningMethod")
                val elapsed = System.currentTimeMillis() - start
                Log.i(TAG, "超时测试完成，耗时: ${elapsed}ms, 结果: $result")
            }
        } catch (e: TimeoutCancellationException) {
            // Reached because this catch comes before the Exception catch;
            // TimeoutCancellationException is itself an Exception and would otherwise be logged as
            // a failure.
            val elapsed = System.currentTimeMillis() - start
            Log.i(TAG, "超时测试按预期超时，耗时: ${elapsed}ms")
        } catch (e: Exception) {
            Log.e(TAG, "超时测试失败", e)
        }
    }

    /**
     * 运行所有测试
     */
    suspend fun runAllTests(bridge: LuaBridge) {
        // The tests run strictly in sequence, and the concurrency test returns only after all of
        // its calls finish.
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "开始运行Lua崩溃修复完整测试套件")
            Log.i(TAG, "========================================")

            // 测试1: 多线程并发
            testMultiThreadConcurrency(bridge)
            delay(1000)

            // 测试2: 复杂参数
            testComplexParameters(bridge)
            delay(1000)

            // 测试3: 快速调用
            testRapidCalls(bridge)
            delay(1000)

            // 测试4: 异常处理
            testExceptionHandling(bridge)
            delay(1000)

            // 测试5: 内存泄漏
            testMemoryLeak(bridge)

            Log.i(TAG, "========================================")
            Log.i(TAG, "所有测试完成！")
            Log.i(TAG, "========================================")

        } catch (e: Exception) {
            Log.e(TAG, "测试套件执行失败", e)
        }
    }

    /**
     * 压力测试
     */
    suspend fun stressTest(bridge: LuaBridge, minutes: Int = 60) {
        Log.i(TAG, "=== 开始压力测试，运行${minutes}分钟 ===")

        // minutes is turned into milliseconds in Int arithmetic before it is added to the Long
        // clock; 60 minutes gives 3,600,000 ms.
        val endTime = System.currentTimeMillis() + minutes * 60 * 1000
        var iterationCount = 0
        var errorCount = 0

        while (System.currentTimeMillis() < endTime) {
            try {
                // Each iteration launches 10 calls at once, and coroutineScope waits for all of
                // them, so iterations never overlap.
                coroutineScope {
                    // 并发调用
                    repeat(10) { i ->
                        launch(Dispatchers.IO) {
                            try {
                                bridge.executeMethod(
                                    "stressTest",
                                    "iteration_${iterationCount}_$i"
                                )
                            } catch (e: Exception) {
                                // Errors from the parallel calls are counted under the tester
                                // object's monitor, because up to ten IO threads may increment at
                                // once.
                                synchronized(this@LuaCrashFixTester) { errorCount++ }
                                Log.e(TAG, "Stress test error", e)
                            }
                        }
                    }
                }

                // Incremented only after all 10 calls of the iteration finish, so their labels all
                // share one iteration number.
                iterationCount++

                if (iterationCount % 100 == 0) {
                    // The start time is rebuilt as endTime minus the run length; e.g. 90 s after
                    // start this gives 90000 / 1000 / 60 = 1 whole minute.
                    val elapsed = (System.currentTimeMillis() - (endTime - minutes * 60 * 1000)) / 1000 / 60
                    Log.i(
                        TAG, "压力测试进度: ${elapsed}分钟, " +
                                "迭代: $iterationCount, 错误: $errorCount"
                    )
                }

                // A cancellation during this delay or inside the scope reaches the catch below and
                // is rethrown.
                delay(100) // 控制频率

            } catch (e: CancellationException) {
                // A cancelled test stops at once.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "压力测试迭代失败", e)
                errorCount++
            }
        }

        // Total calls assume 10 per finished iteration; e.g. 50 iterations with 5 errors gives
        // (500 - 5) * 100.0 / 500 = 99.0%, and with no finished iteration the ratio is 0.0 / 0 and
        // prints NaN.
        Log.i(
            TAG, """
            压力测试完成:
            - 运行时长: ${minutes}分钟
            - 总迭代次数: $iterationCount
            - 总调用次数: ${iterationCount * 10}
            - 错误次数: $errorCount
            - 成功率: ${(iterationCount * 10 - errorCount) * 100.0 / (iterationCount * 10)}%
        """.trimIndent()
        )
    }
}
