/*
 * Navigator for pick-and-crop launches. On construction it publishes ACTION_PICK_CROP_ITEM as the
 * launch mode. Once created, it preloads the pictures location and publishes a MoveURL command for
 * it. Its preload adds the launch intent's showGif flag to the data request. onPreloadData is
 * empty, so preloading starts only from onNavigatorCreated.
 */
package com.samsung.android.gallery.watch.activity.external

import android.os.Bundle
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.abstraction.LaunchModeType
import com.samsung.android.gallery.watch.activity.IGalleryWatchActivityView
import com.samsung.android.gallery.watch.activity.ViewNavigatorController
import com.samsung.android.gallery.watch.data.MediaDataFactory
import com.samsung.android.gallery.watch.utils.BlackboardUtils

class PickCropperNavigatorController(bb: Blackboard, view: IGalleryWatchActivityView)
    : ViewNavigatorController(bb, view) {

    init {
        mBlackboard.publish("launch_mode_type", LaunchModeType.ACTION_PICK_CROP_ITEM)
    }

    override fun onNavigatorCreated() {
        Log.d(TAG, "picker navigator")
        val key = getPickRequestKey()
        preloadDataCursor(key)
        mBlackboard.publish("command://MoveURL", key)
    }

    override fun preloadDataCursor(target: String) {
        if (!mPreloaded.getAndSet(true)) {
            Log.p(TAG, "preloadDataCursor $target")
            // The request key carries showGif, but the media data is opened with the plain target
            // key.
            val requestKey = ArgumentsUtil.appendArgs(target, "showGif", mLaunchIntent.isShowGif.toString())
            BlackboardUtils.publishDataRequest(mBlackboard, requestKey)
            mPreloadData = MediaDataFactory.getInstance(mBlackboard).open(target)
        }
    }

    override fun onPreloadData(data: Any?, param: Bundle?) {
    }

    private fun getPickRequestKey(): String {
        return "location://pictures"
    }
}
