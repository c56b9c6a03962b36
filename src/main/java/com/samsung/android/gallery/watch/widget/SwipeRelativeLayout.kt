package com.samsung.android.gallery.watch.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The viewer's layout that holds its pager inside the swipe-to-dismiss root.
 */
class SwipeRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
