/*
 * Shows the pictures grid: the fragment passes itself as the view to a PicturesPresenter and a
 * PicturesAdapter keyed by its location key, lays items out in three columns, and adds a spacing
 * decorator after the list view is bound.
 */
package com.samsung.android.gallery.watch.pictures.recyclerview

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.PicturesItemDecorator
import com.samsung.android.gallery.watch.listview.abstraction.BaseListFragment
import com.samsung.android.gallery.watch.pictures.PicturesAdapter
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader

class PicturesFragment<V : IPicturesView, P : PicturesPresenter<V>> : BaseListFragment<V, P>(),
    IPicturesView {

    init {
        // Set at construction, so the key exists before createListViewAdapter reads it with a
        // non-null assertion.
        mLocationKey = "location://pictures"
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Falls back to 3, the layout manager's span count, when there is no list view; a 4-column
        // list would cap the original-decode queue at 4.
        val listViewSpanCount = getListView()?.columnCount ?: 3
        ThumbnailLoader.getInstance().setMaxOriginalDecodeQueueSize(listViewSpanCount)
    }

    override fun bindView(view: View) {
        super.bindView(view)

        mListView?.apply {
            addItemDecoration(PicturesItemDecorator(context))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_pictures
    }

    override fun createPresenter(): P {
        // The casts to V and P are unchecked at runtime because of type erasure.
        return PicturesPresenter(mBlackboard, this as V) as P
    }

    override fun createListViewAdapter(view: GalleryListView?): PicturesAdapter<V> {
        return PicturesAdapter(this as V, getLocationKey()!!)
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 3)
    }
}
