/*
 * Declares what a view in this MVP setup must report and handle, so callers can query its state
 * and route events and input to it without depending on a concrete fragment class. Optional
 * capabilities have defaults that opt out: not volatile, no child fragments, no focused child and
 * no shared views.
 */
package com.samsung.android.gallery.watch.fragment.base

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.EventMessage

interface IMvpBaseView {
    fun getActivity(): Activity?
    fun getContext(): Context?
    fun isDestroyed(): Boolean
    fun isFirstFragment(): Boolean
    fun getApplicationContext(): Context?

    fun getLocationKey(): String?
    fun isViewReady(): Boolean

    fun onHandleEvent(eventMessage: EventMessage): Boolean

    fun bindView(view: View)

    fun onBackPressed(): Boolean

    fun onPrePause(finishing: Boolean)

    fun onBezelRotation(clockwise: Boolean)

    fun isVolatileFragment(): Boolean {
        return false
    }

    fun getChildFragments(): MutableList<Fragment>? {
        return null
    }

    fun getFocusedChild(): IMvpBaseView? {
        return null
    }

    fun getBlackboard(): Blackboard

    fun getSharedViewList(blackboard: Blackboard): ArrayList<View>? {
        return null
    }
}
