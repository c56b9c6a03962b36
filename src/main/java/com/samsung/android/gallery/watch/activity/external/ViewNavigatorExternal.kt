package com.samsung.android.gallery.watch.activity.external

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.watch.activity.IGalleryWatchActivityView
import com.samsung.android.gallery.watch.activity.ViewNavigator
import com.samsung.android.gallery.watch.activity.ViewNavigatorController

/**
 * The navigator of the external activity. Its controller depends on the launch intent, which the
 * activity does not hold while it is constructed, so the controller is made on first use.
 */
class ViewNavigatorExternal(bb: Blackboard, view: IGalleryWatchActivityView) : ViewNavigator(bb, view) {
    private var mController: ViewNavigatorController? = null

    override fun createDefaultController(): ViewNavigatorController? {
        return null
    }

    override val viewNavigatorController: ViewNavigatorController?
        get() {
            if (mController == null) {
                mActivityView?.let { mController = ViewNavigatorExternalControllerFactory.create(mBlackboard, it) }
            }
            return mController
        }

    override fun onDestroy() {
        super.onDestroy()
        mController?.onDestroy()
        mController = null
    }
}
