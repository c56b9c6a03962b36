/*
 * Base presenter that ties a view to a Blackboard subscriber and forwards lifecycle calls, so
 * onCreateView runs onCreate, onViewCreated binds the view and onViewDestroyed runs onDestroy.
 * Context, application context, activity and intent are all read through the view, while
 * blackboard exposes the subscriber's own instance. A timed input block lets a presenter reject
 * repeated input within a wait window.
 */
package com.samsung.android.gallery.watch.fragment.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Timer
import com.samsung.android.gallery.watch.controller.EventContext

abstract class MvpBasePresenter<out V : IMvpBaseView>(blackboard: Blackboard,
        protected val mView: V) : Subscriber(blackboard), EventContext {
    /**
     * Set by a successful setInputBlock call and cleared only when the InputBlock timer fires.
     */
    private var mInputBlocking: Boolean = false
    protected var mLocationKey: String? = null
        private set

    /**
     * Default wait handed to Timer.startTimer by the public setInputBlock().
     */
    protected val DEFAULT_WAIT_TIME = 2000
    open fun onCreateView() {
        onCreate()
    }

    open fun onViewCreated(view: View) {
        mView.bindView(view)
    }

    open fun onViewDestroyed() {
        onDestroy()
    }

    fun setLocationKey(locationKey: String) {
        mLocationKey = locationKey
    }

    override val context: Context?
        get() = mView.getContext()

    override val applicationContext: Context?
        get() = mView.getApplicationContext()

    open val activity: Activity?
        get() = mView.getActivity()

    override val blackboard: Blackboard?
        get() = mBlackboard

    open fun getLocationKey(): String? {
        return mLocationKey
    }

    protected open fun isDestroyed(): Boolean {
        return mView.isDestroyed()
    }

    open fun onHiddenChanged(hidden: Boolean) {

    }

    fun getIntent(): Intent? {
        return activity?.intent
    }

    open fun onViewPaused() {

    }

    open fun onViewResumed() {

    }

    // Ignores further input until the timer releases the block
    private fun setInputBlock(waitTime: Int): Boolean {
        // While a block is active the call returns false, so the caller can drop that input; only
        // the first call in a window gets true.
        if (mInputBlocking) {
            Log.d(TAG, "InputBlocked")
            return false
        }
        mInputBlocking = true
        Timer.startTimer(InputBlock, waitTime, object : Timer.OnTimer {
            override fun onTimer(id: Int) {
                // Only this presenter's timer id clears the flag.
                if (id == InputBlock) {
                    mInputBlocking = false
                }
            }
        })
        return true
    }

    fun setInputBlock(): Boolean {
        return setInputBlock(DEFAULT_WAIT_TIME)
    }

    open fun handleEvent(msg: EventMessage): Boolean {
        return false
    }

    companion object {
        /**
         * Shared by startTimer and the timer callback check.
         */
        private const val InputBlock = 1002
    }
}
