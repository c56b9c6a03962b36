/*
 * Forwards to android.util.Log after turning the tag and message into strings, so a null becomes
 * "null". p, se and majorEvent log at info level under fixed tags so their lines can be filtered.
 */
package com.samsung.android.gallery.support.utils

/**
 * android.util.Log for tags of any type (String or StringCompat).
 */
object Log {
    @JvmStatic
    fun v(tag: Any?, msg: String?) {
        android.util.Log.v(tag.toString(), msg.toString())
    }

    @JvmStatic
    fun d(tag: Any?, msg: String?) {
        android.util.Log.d(tag.toString(), msg.toString())
    }

    @JvmStatic
    fun i(tag: Any?, msg: String?) {
        android.util.Log.i(tag.toString(), msg.toString())
    }

    @JvmStatic
    fun w(tag: Any?, msg: String?) {
        android.util.Log.w(tag.toString(), msg.toString())
    }

    @JvmStatic
    fun w(tag: Any?, msg: String?, t: Throwable?) {
        android.util.Log.w(tag.toString(), msg.toString(), t)
    }

    @JvmStatic
    fun e(tag: Any?, msg: String?) {
        android.util.Log.e(tag.toString(), msg.toString())
    }

    @JvmStatic
    fun e(tag: Any?, msg: String?, t: Throwable?) {
        android.util.Log.e(tag.toString(), msg.toString(), t)
    }

    /** Performance. */
    @JvmStatic
    fun p(tag: Any?, msg: String?) {
        // Puts the caller's tag into the message; for example p("Decoder", "12ms") logs "Decoder
        // 12ms" under Perf.
        android.util.Log.i("Perf", "$tag $msg")
    }

    /** Screen events. */
    @JvmStatic
    fun se(msg: String?) {
        android.util.Log.i("Screen", msg.toString())
    }

    @JvmStatic
    fun majorEvent(msg: String?) {
        android.util.Log.i("MajorEvent", msg.toString())
    }
}
