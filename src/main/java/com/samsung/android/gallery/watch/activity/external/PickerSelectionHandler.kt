/*
 * Handles picker results on the UI thread. A single pick stores the item on the blackboard and
 * publishes a move to the crop view. A multiple pick needs a non-null item list and a launch
 * intent on the blackboard. It then returns the items' content URIs to the caller in an
 * ACTION_SEND_MULTIPLE intent with RESULT_OK and finishes the activity.
 */
package com.samsung.android.gallery.watch.activity.external

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.abstraction.LaunchIntent
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.utils.BlackboardUtils

class PickerSelectionHandler(bb: Blackboard) : Subscriber(bb) {

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("pickerItem/single", ::onExecuteSingle).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("pickerItem/multi", ::onExecuteMultiple).apply { setWorkingOnUI() })
    }

    private fun onExecuteSingle(data: Any?, param: Any?) {
        mBlackboard.publish("data://crop_media_item", data)
        mBlackboard.publish("command://MoveURL", "location://cropView")
    }

    private fun onExecuteMultiple(data: Any?, param: Any?) {
        // A null selection logs an error and returns without setting a result, so the activity
        // stays open.
        if (data == null) {
            Log.e(TAG, "selected Item null")
            return
        }

        val selectedItems = data as ArrayList<MediaItem>
        val launchIntent = mBlackboard.read("launch_intent", null) as LaunchIntent?
        if (launchIntent == null) {
            Log.e(TAG, "launch Intent null")
            return
        }

        setResultAndFinish(selectedItems)
    }

    private fun setResultAndFinish(selectedItems: ArrayList<MediaItem>) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        val uriList = getUriList(selectedItems)
        // The extras hold the URI list under "selectedItems" and its size under "selectedCount",
        // in the same order as the selected items.
        intent.putExtra("selectedItems", uriList)
        intent.putExtra("selectedCount", uriList.size)
        Log.d(TAG, "uriList: $uriList")

        val activity = BlackboardUtils.readActivity(mBlackboard)
        // When no activity can be read from the blackboard, no result is set and nothing is
        // finished.
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    private fun getUriList(selectedItems: ArrayList<MediaItem>): ArrayList<Uri> {
        val uriList = ArrayList<Uri>()
        selectedItems.forEach {
            uriList.add(it.contentUri)
        }
        return uriList
    }
}
