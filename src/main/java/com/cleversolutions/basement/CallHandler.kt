/*
 * Schedules lambdas as cancellable CallJobs on one background HandlerThread or on the main looper,
 * and can run a task on the main thread and wait for its result. A job given an interval posts
 * itself again after each run until it is cancelled.
 */
package com.cleversolutions.basement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Runs the managers' work on one background thread, and main-thread work on the main looper.
 */
object CallHandler {
    /**
     * Started when the object is first used and never quit, so the background looper lasts for the
     * process.
     */
    private val thread = HandlerThread("CASHandler").apply { start() }
    private val handler = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(delay: Long = 0, action: () -> Unit): CallJob = CallJob(handler, action).schedule(delay)

    /**
     * Runs at once when already on the background thread, else posts.
     */
    fun self(action: () -> Unit) {
        if (Looper.myLooper() == thread.looper) action()
        else post(0, action)
    }

    fun main(delay: Long = 0, action: () -> Unit): CallJob = CallJob(mainHandler, action).schedule(delay)

    /**
     * Runs inline on the main thread, else posts there and waits up to [timeout] seconds.
     */
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return action.call()
        val task = FutureTask(action)
        mainHandler.post(task)
        // Throws TimeoutException when the main thread does not run the task within timeout
        // seconds, and ExecutionException wrapping whatever the action threw.
        return task.get(timeout, TimeUnit.SECONDS)
    }

    /**
     * The first run comes one interval after the call, not at once.
     */
    fun repeating(interval: Long, action: () -> Unit): CallJob = CallJob(handler, action, interval).schedule(interval)
}

class CallJob internal constructor(
    private val handler: Handler,
    private val action: () -> Unit,
    private val interval: Long = 0
) : Runnable {
    @Volatile
    private var cancelled = false

    internal fun schedule(delay: Long): CallJob {
        handler.postDelayed(this, delay)
        return this
    }

    override fun run() {
        if (cancelled) return
        action()
        // Checking cancelled again after the action stops rescheduling when cancel is called
        // during the action, even from inside it.
        if (interval > 0 && !cancelled) schedule(interval)
    }

    fun cancel() {
        cancelled = true
        handler.removeCallbacks(this)
    }
}
