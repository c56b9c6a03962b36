/*
 * Open implementation that overrides nothing, so both SeApiCompatible defaults apply.
 */
package com.samsung.android.gallery.support.library.v0

import com.samsung.android.gallery.support.library.abstraction.SeApiCompatible

open class GedApiCompatImpl : SeApiCompatible
