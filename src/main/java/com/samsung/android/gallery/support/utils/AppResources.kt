/*
 * Keeps one application-wide Context in a static field, set by setContext, for helpers that get
 * resources or paths without a context of their own.
 */
package com.samsung.android.gallery.support.utils

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application context for code that has none at hand.
 */
@SuppressLint("StaticFieldLeak")
object AppResources {
    private var sContext: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        sContext = context
    }

    @JvmStatic
    fun getContext(): Context? = sContext

    /**
     * Throws if setContext has not run yet, unlike getContext, which returns null.
     */
    fun getString(resId: Int): String = sContext!!.getString(resId)

    fun getColor(resId: Int): Int = sContext!!.getColor(resId)

    /** The folder of the debug toggle files. */
    fun getConfigPath(): String = sContext?.getExternalFilesDir(null)?.path ?: ""
}
