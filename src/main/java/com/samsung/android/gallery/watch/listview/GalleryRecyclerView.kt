package com.samsung.android.gallery.watch.listview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.fragment.AddItemView

/**
 * Shows the empty view instead of the list while the adapter has no items.
 */
open class GalleryRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var mEmptyView: View? = null
    private var mEmptyViewStateListener: EmptyViewStateListener? = null
    private val mDataObserver = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(mDataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(mDataObserver)
        updateEmptyView()
    }

    fun setEmptyView(emptyView: View?) {
        mEmptyView = emptyView
        updateEmptyView()
    }

    fun setEmptyViewStateListener(listener: EmptyViewStateListener?) {
        mEmptyViewStateListener = listener
    }

    fun setEmptyViewClickListener(listener: Runnable?) {
        (getAddItemView() as? AddItemView)?.setClickListener(listener)
    }

    fun getAddItemView(): View? {
        return mEmptyView?.findViewById<View>(R.id.add_item_view)
    }

    private fun updateEmptyView() {
        val emptyView = mEmptyView ?: return
        val isEmpty = (adapter as? GalleryRecyclerAdapter<*>)?.checkIfEmpty() ?: return
        val emptyVisibility = if (isEmpty) View.VISIBLE else View.GONE
        if (emptyView.visibility != emptyVisibility) {
            emptyView.visibility = emptyVisibility
            visibility = if (isEmpty) View.GONE else View.VISIBLE
            mEmptyViewStateListener?.onVisibilityChanged(emptyView)
        }
    }

    interface EmptyViewStateListener {
        fun onVisibilityChanged(emptyView: View?)
    }
}
