/*
 * Builds grid cells for the pictures list, inflating every item from one image layout regardless
 * of view type and wrapping it in an ImageViewHolder, while BaseListViewAdapter takes the view and
 * location key for everything else.
 */
package com.samsung.android.gallery.watch.pictures

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.listview.ImageViewHolder
import com.samsung.android.gallery.watch.listview.abstraction.BaseListViewAdapter
import com.samsung.android.gallery.watch.pictures.recyclerview.IPicturesView

class PicturesAdapter<V : IPicturesView> : BaseListViewAdapter<V> {

    private val itemLayoutId = R.layout.recycler_item_pictures_image_layout

    constructor(view: V, locationKey: String) : super(view, locationKey) {
        Log.d(TAG, "construct")
    }

    @SuppressLint("ResourceType")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // Passing false for attachToRoot leaves adding the cell to the RecyclerView, which
        // attaches holders itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(itemLayoutId, parent, false)
        return ImageViewHolder(view, 0)
    }
}
