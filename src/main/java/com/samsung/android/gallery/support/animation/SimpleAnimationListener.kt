/*
 * Lets a caller write an anonymous subclass that overrides a single callback, because the platform
 * interface has three abstract methods.
 */
package com.samsung.android.gallery.support.animation

import android.view.animation.Animation

/**
 * AnimationListener with empty methods, to override only the ones needed.
 */
open class SimpleAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
