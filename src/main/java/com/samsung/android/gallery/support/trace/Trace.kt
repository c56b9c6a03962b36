/*
 * Opens and closes platform trace sections, cutting names to 127 characters; each beginSection
 * needs an endSection on the same thread.
 */
package com.samsung.android.gallery.support.trace

object Trace {
    /** android.os.Trace takes names of up to 127 characters. */
    fun beginSection(name: String) {
        android.os.Trace.beginSection(name.take(127))
    }

    fun endSection() {
        android.os.Trace.endSection()
    }
}
