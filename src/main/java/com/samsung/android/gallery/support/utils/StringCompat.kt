package com.samsung.android.gallery.support.utils

/**
 * A log tag with a changeable number after it, e.g. "PhotoView[3]".
 */
class StringCompat(private val mName: String) {
    private var mTag: Int? = null

    fun setTag(tag: Int?) {
        mTag = tag
    }

    fun getTag(): Int? = mTag

    override fun toString() = if (mTag == null) mName else "$mName[$mTag]"
}
