package com.samsung.android.gallery.watch.data

import android.net.Uri
import android.provider.MediaStore

object MediaUri {
    fun getImageUri(): Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * True for an item of the images collection, whose last segment is its media id.
     */
    fun matches(uri: String): Boolean = uri.startsWith("${getImageUri()}/")
}
