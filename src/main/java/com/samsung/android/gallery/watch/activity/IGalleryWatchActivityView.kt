/*
 * Contract the navigator uses to reach its hosting activity: context access, tag-based fragment
 * stack changes, destruction state, and delivery of UI and broadcast events.
 */
package com.samsung.android.gallery.watch.activity

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import java.util.ArrayList

interface IGalleryWatchActivityView {
    fun getContext(): Context
    fun getActivity(): Activity
    fun getTopFragmentTag(): String?
    fun isActivityDestroyed(): Boolean
    fun commitFragment(fragment: Fragment, tag: String, scenes: ArrayList<View>?): Boolean
    fun finishFragment(): Boolean
    fun handleEvent(eventMsg: EventMessage)
    fun handleBroadcastEvent(eventMsg: EventMessage)
}
