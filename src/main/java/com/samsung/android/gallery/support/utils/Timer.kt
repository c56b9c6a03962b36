package com.samsung.android.gallery.support.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * One-shot timers keyed by id, called back on the main thread. Starting an id again restarts it.
 */
object Timer {
    interface OnTimer {
        fun onTimer(id: Int)
    }

    private val sTimers = ConcurrentHashMap<Int, Runnable>()

    fun startTimer(id: Int, delayMillis: Int, listener: OnTimer) {
        startTimer(id, delayMillis.toLong(), listener)
    }

    fun startTimer(id: Int, delayMillis: Long, listener: OnTimer) {
        stopTimer(id)
        val timer = object : Runnable {
            override fun run() {
                sTimers.remove(id, this)
                listener.onTimer(id)
            }
        }
        sTimers[id] = timer
        ThreadUtil.postOnUiThreadDelayed(timer, delayMillis)
    }

    fun stopTimer(id: Int) {
        sTimers.remove(id)?.let { ThreadUtil.removeCallbackOnUiThread(it) }
    }

    fun isTimerRunning(id: Int) = sTimers.containsKey(id)
}
