/*
 * Implements every Transition.TransitionListener callback as a no-op, so a subclass of this open
 * class overrides only the callbacks it needs.
 */
package com.samsung.android.gallery.watch.abstraction

import android.transition.Transition

open class SimpleTransitionListener : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) { /* Stub */
    }

    override fun onTransitionCancel(transition: Transition) { /* Stub */
    }

    override fun onTransitionPause(transition: Transition) { /* Stub */
    }

    override fun onTransitionResume(transition: Transition) { /* Stub */
    }

    override fun onTransitionEnd(transition: Transition) {}
}
