/*
 * Creates pool threads that set their own priority and prepare a Looper before running the task.
 */
package com.samsung.android.gallery.support.threadpool

import android.os.Looper
import android.os.Process
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class PriorityThreadFactory(private val mName: String, private val mPriority: Int) : ThreadFactory {
    private val mNumber = AtomicInteger()
    override fun newThread(runnable: Runnable): Thread {
        return object : Thread(runnable, mName + "-" + mNumber.getAndIncrement()) {
            override fun run() {
                // Called inside run() because Process.setThreadPriority changes the calling
                // thread's priority.
                Process.setThreadPriority(mPriority)
                Looper.prepare()
                super.run()
            }
        }
    }

}
