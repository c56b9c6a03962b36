/*
 * Callback reporting whether an operation succeeded, as DeleteQueryUtil uses it.
 */
package com.samsung.android.gallery.watch.database

interface CompletionListner {
    fun onComplete(result: Boolean)
}
