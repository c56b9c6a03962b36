/*
 * Contract a selection screen's list view fulfils on top of IBaseListView: it reports the
 * selection limit and state, refreshes after changes, and drives the shared enter transition.
 */
package com.samsung.android.gallery.watch.selection2

import com.samsung.android.gallery.watch.listview.abstraction.IBaseListView

interface ISelectionView : IBaseListView {
    fun getMaxCount(): Int
    fun isSelected(position: Int): Boolean
    fun getSelectedCount(): Int
    fun notifySelectionChanged()

    fun restoreSelectionOnDataChanged(list: List<Long>?)

    fun updateToolbar(previousCount: Int, selectedCount: Int)

    fun supportSharedTransition(): Boolean?

    fun startPostponedEnterTransition()
}
