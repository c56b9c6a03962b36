/*
 * Marker type for the pictures screen, adding nothing to IBaseListView.
 */
package com.samsung.android.gallery.watch.pictures.recyclerview

import com.samsung.android.gallery.watch.listview.abstraction.IBaseListView

interface IPicturesView : IBaseListView
