/*
 * Builds a new animation on each call that moves a view down into its place while fading it in.
 */
package com.samsung.android.gallery.support.animation

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

object SelectAllSlideInAnimation {
    /** Slides the view in from above its place while it fades in. */
    fun getAnimation(): Animation {
        // true makes the set's DecelerateInterpolator drive both child animations.
        return AnimationSet(true).apply {
            // Y starts one view height above its place (-1 relative to self) and ends at 0.
            addAnimation(TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f))
            addAnimation(AlphaAnimation(0f, 1f))
            duration = 300
            interpolator = DecelerateInterpolator()
        }
    }
}
