package com.samsung.android.gallery.support.utils

import android.os.Process
import com.samsung.android.gallery.support.threadpool.PriorityThreadFactory
import java.util.concurrent.Executors

object SimpleThreadPool {
    private val sExecutor = Executors.newCachedThreadPool(
            PriorityThreadFactory("SimpleThreadPool", Process.THREAD_PRIORITY_BACKGROUND))

    fun execute(r: Runnable) {
        sExecutor.execute(r)
    }
}
