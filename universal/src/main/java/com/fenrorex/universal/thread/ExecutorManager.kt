package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Each executor has one thread, so its tasks run in the order they were given.
 */
class ExecutorManager private constructor() {
    val recordThread = singleThread()
    val recognitionThread = singleThread()

    companion object {
        private val instance by lazy { ExecutorManager() }

        fun build(): ExecutorManager = instance

        private fun singleThread() = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    }
}
