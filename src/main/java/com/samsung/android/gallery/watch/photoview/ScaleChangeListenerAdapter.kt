/*
 * Wraps a Kotlin (Float) -> Unit lambda as an OnScaleChangeListener and forwards each scale value
 * to it.
 */
package com.samsung.android.gallery.watch.photoview

import kotlin.jvm.internal.FunctionAdapter

internal class ScaleChangeListenerAdapter(private val function : (Float) -> Unit) : PhotoViewPositionControl.OnScaleChangeListener,
    FunctionAdapter {
    /**
     * Two adapters are equal when they wrap the same function object, and hashCode follows that
     * function so the two stay consistent.
     */
    override fun equals(other : Any?) : Boolean {
        return other is PhotoViewPositionControl.OnScaleChangeListener && other is FunctionAdapter && function == other.functionDelegate
    }

    override fun getFunctionDelegate() : Function<*> = function

    override fun hashCode() : Int {
        return function.hashCode()
    }

    override fun onScaleChanged(scale : Float) {
        function(scale)
    }
}
