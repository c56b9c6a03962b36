package com.samsung.android.gallery.support.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

/**
 * The main thread's handler and one shared background thread.
 */
object ThreadUtil {
    private const val TAG = "ThreadUtil"
    private val sMainHandler = Handler(Looper.getMainLooper())
    private val sBgHandler by lazy { Handler(createBackgroundThreadLooper("BgThread")) }

    fun postOnUiThread(r: Runnable) {
        sMainHandler.post(r)
    }

    fun postOnUiThreadDelayed(r: Runnable, delayMillis: Long) {
        sMainHandler.postDelayed(r, delayMillis)
    }

    /** Runs at once on the main thread, else posts to it. */
    fun postOnUiThreadIfBG(r: Runnable) {
        if (isMainThread()) r.run() else postOnUiThread(r)
    }

    fun postOnBgThread(r: Runnable) {
        sBgHandler.post(r)
    }

    fun postOnBgThreadDelayed(r: Runnable, delayMillis: Long) {
        sBgHandler.postDelayed(r, delayMillis)
    }

    fun removeCallbackOnUiThread(r: Runnable) {
        sMainHandler.removeCallbacks(r)
    }

    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    fun getMainThreadLooper(): Looper = Looper.getMainLooper()

    fun createMainThreadHandler() = Handler(Looper.getMainLooper())

    /** Starts a new background thread and returns its looper. */
    fun createBackgroundThreadLooper(name: String): Looper {
        return HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND).apply { start() }.looper
    }

    fun getPriority() = Process.getThreadPriority(Process.myTid())

    fun assertBgThread(msg: String) {
        if (isMainThread()) {
            Log.e(TAG, msg)
        }
    }
}
