/*
 * Compile-time switches; const vals are inlined wherever they are read.
 */
package com.samsung.android.gallery.support.config

object DeviceConfig {
    /** Keeps each query's text on its cursor; for unit-test builds only. */
    const val UNIT_TEST = false
}
