/*
 * Inflates the add-item layout into itself on construction and forwards taps on its clickable
 * container to a Runnable. The listener is read at click time, so it can be set or replaced after
 * inflation. With no listener set, taps do nothing.
 */
package com.samsung.android.gallery.watch.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.samsung.android.gallery.watch.R

class AddItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var mClickListener: Runnable? = null

    init {
        initView()
    }

    private fun initView() {
        // Because attachToRoot is true, the inflated views become children of this layout, and the
        // returned view is this layout itself.
        val addItemView: View = LayoutInflater.from(context).inflate(R.layout.no_item_add_view, this, true)
        bindView(addItemView)
    }

    private fun bindView(addItemView: View) {
        val addItemContainer = addItemView.findViewById<ViewGroup>(R.id.add_item_clickable_layout)
        addItemContainer?.let {
            it.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    mClickListener?.run()
                }
            })
        }
    }

    fun setClickListener(listener: Runnable?) {
        mClickListener = listener
    }
}
