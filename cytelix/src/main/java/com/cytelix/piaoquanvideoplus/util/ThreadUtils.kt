package com.cytelix.piaoquanvideoplus.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs work off or on the main thread, and keeps the long-running workers by key (one per draft). */
object ThreadUtils {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()
    private val tasks = ConcurrentHashMap<String, Future<*>>()

    @JvmStatic
    fun runChildThread(block: () -> Unit) {
        executor.execute(block)
    }

    @JvmStatic
    fun runMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Starts the worker on its own thread and keeps it under key. */
    @JvmStatic
    fun addTask(key: String, task: Runnable) {
        tasks.put(key, executor.submit(task))?.cancel(true)
    }

    /** Stops the worker kept under key (it is interrupted). */
    @JvmStatic
    fun removeTask(key: String, task: Runnable?) {
        tasks.remove(key)?.cancel(true)
    }
}
