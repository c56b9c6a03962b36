/*
 * Decides what a click on a pictures grid item does, based on the launch mode read from the
 * blackboard.
 */
package com.samsung.android.gallery.watch.pictures.recyclerview

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.watch.abstraction.LaunchModeType
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.listview.abstraction.BaseListPresenter

class PicturesPresenter<V : IPicturesView>(bb: Blackboard, view: V) :
    BaseListPresenter<V>(bb, view) {

    /**
     * Read once when the presenter is built, defaulting to ACTION_NORMAL if the key is empty, so
     * later changes to the key are not seen.
     */
    private var mLaunchModeType: LaunchModeType = mBlackboard.read(
        "launch_mode_type",
        LaunchModeType.ACTION_NORMAL
    )

    override fun onListItemClickInternal(holder: ListViewHolder, position: Int, item: MediaItem) {
        // In pick-crop mode the clicked item is published as a single picker result instead of
        // running the default click handling.
        if (LaunchModeType.isPickCrop(mLaunchModeType)) {
            mBlackboard.publishEvent("pickerItem/single", item)
        } else {
            super.onListItemClickInternal(holder, position, item)
        }
    }
}
