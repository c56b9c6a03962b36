/*
 * Base presenter for a viewer page: it owns the page model, stores the bound item and position in
 * it, and tracks whether the page is slid in, which recycling resets to false.
 */
package com.samsung.android.gallery.watch.viewer.abstraction

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.watch.data.MediaItem

/**
 * A viewer page's presenter. Its subscriptions follow the bound item: they are made (again) on
 * bind, after the model holds the item, and dropped on recycle.
 */
abstract class ContentViewerPresenter<V : IContentViewerView?, M : ContentViewerModel?>(bb: Blackboard, protected val mView: V) :
    Subscriber(bb) {
    /**
     * Runs while this class is being built, before any subclass field is set, so createModel
     * cannot rely on subclass state.
     */
    protected val mModel: M = createModel()

    var isSlidedIn = false
        private set

    abstract fun createModel(): M

    /**
     * No subscriptions by default; subclasses add theirs here.
     */
    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {}

    open fun onBindView(item: MediaItem?, position: Int) {
        updateMediaItem(item, position)
        onCreate()
    }

    fun updateMediaItem(item: MediaItem?, position: Int) {
        mModel?.mediaItem = item
        mModel?.viewPosition = position
    }

    fun getMediaItem(): MediaItem? {
        return mModel?.mediaItem
    }

    open fun onViewRecycled() {
        // The subscriptions are dropped before the model is cleared.
        onDestroy()
        mModel?.clear()
        isSlidedIn = false
    }

    open fun onSlideIn() {
        isSlidedIn = true
    }

    open fun onSlideOut() {
        isSlidedIn = false
    }

    open fun onResume() {}

    open fun onPause() {}

    open fun onViewerDragBegin() {}

    open fun onViewerDragEnd() {}
}
