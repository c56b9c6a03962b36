/*
 * Holds a performance-log switch, set by whether a "performance.log" file exists in the config
 * path, and a shared in-memory list that collects log lines.
 */
package com.samsung.android.gallery.support.utils

import java.io.File
import java.util.ArrayList

open class FileLogger {
    // performance
    object PerformanceLog {
        /**
         * The file check runs once, when PerformanceLog is first used, so a file created later is
         * not noticed.
         */
        private var enabled = File(AppResources.getConfigPath(), "performance.log").exists()

        fun isPerformanceLogEnabled(): Boolean {
            return enabled
        }
    }

    companion object {
        private val sList: ArrayList<String> = ArrayList()
        private val sLogPath = DebugLogTool.EXTERNAL_STORAGE_DIRECTORY + File.separator
        /**
         * Appends to the one list shared by all callers.
         */
        fun add(log: String) {
            try {
                sList.add(log)
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }
    }
}
