/*
 * Chooses which navigator controller an activity gets from its launch intent's action.
 * Pick-and-crop actions are tested first, then view actions, which get the quick-view controller;
 * anything else gets the base ViewNavigatorController.
 */
package com.samsung.android.gallery.watch.activity.external

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.IntentAction
import com.samsung.android.gallery.watch.activity.IGalleryWatchActivityView
import com.samsung.android.gallery.watch.activity.ViewNavigatorController

object ViewNavigatorExternalControllerFactory {
    fun create(bb: Blackboard, view: IGalleryWatchActivityView): ViewNavigatorController {
        val action = view.getActivity().intent.action
        // The branches are tested in order, so an action matching both checks gets the
        // pick-and-crop controller.
        return when {
            IntentAction.isForPickAndCrop(action) -> {
                PickCropperNavigatorController(bb, view)
            }
            isForQuickView(action) -> {
                QuickViewNavigatorController(bb, view)
            }
            else -> {
                ViewNavigatorController(bb, view)
            }
        }
    }

    private fun isForQuickView(action: String?): Boolean {
        return IntentAction.isForView(action)
    }
}
