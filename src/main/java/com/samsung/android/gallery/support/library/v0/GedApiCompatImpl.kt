package com.samsung.android.gallery.support.library.v0

import com.samsung.android.gallery.support.library.abstraction.SeApiCompatible
import java.util.concurrent.ConcurrentHashMap

/**
 * Overrides nothing, so EXIF is always null and resumed is always false.
 */
open class GedApiCompatImpl : SeApiCompatible {
    init {
        ConcurrentHashMap<Any, Any>()
    }
}
