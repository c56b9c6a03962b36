/*
 * Matches map entries whose key equals the given sample size, which selects that sample size's
 * tile list.
 */
package com.samsung.android.gallery.watch.photoview

import java.util.function.Predicate

internal class SampleSizeEntryPredicate(private val currentSampleSize : Int) : Predicate<Map.Entry<Int, List<PhotoView.Tile>>> {
    override fun test(entry : Map.Entry<Int, List<PhotoView.Tile>>): Boolean {
        return entry.key == currentSampleSize
    }
}
