/*
 * Extends the gallery watch activity for external launches: it skips the base preload, creates a
 * ViewNavigatorExternal as its navigator, and adds a PickerSelectionHandler to the inherited
 * subscribers.
 */
package com.samsung.android.gallery.watch.activity.external

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity

class GalleryWatchExternalActivity : GalleryWatchActivity() {

    override fun preloadData() {
    }

    override fun createViewNavigator(bb: Blackboard): Subscriber {
        return ViewNavigatorExternal(bb, this)
    }

    override fun createSubscribers(): MutableList<Subscriber> {
        return super.createSubscribers().apply {
            add(PickerSelectionHandler(mBlackboard))
        }
    }
}
