// Stand-in for ViewPager2.seslGetListView() of the vendor's AndroidX fork, which no registry
// serves: the list view of a ViewPager2 is its RecyclerView child.
package androidx.viewpager2.widget

import androidx.recyclerview.widget.RecyclerView

fun ViewPager2.seslGetListView(): RecyclerView? {
    return getChildAt(0) as? RecyclerView
}
