/*
 * Describes a watch gallery media item through its identifiers, path, type, size, dimensions and
 * state flags. Its defaults derive isImage from mediaType and build a MediaStore content URI from
 * mediaId.
 */
package com.samsung.android.gallery.watch.abstraction

import android.net.Uri
import android.provider.MediaStore

interface FileItemInterface : Cloneable {

    val mediaId: Long
    val fileId: Long
    val path: String?

    val mimeType: String?
    val mediaType: MediaType?
    val fileSize: Long
    val storageType: StorageType

    val dateModified: Long
    val isImage: Boolean
        get() = mediaType == MediaType.Image

    /**
     * Returns false unless an implementer overrides it, even when mediaType is Video.
     */
    val isVideo: Boolean
        get() = false

    val width: Int
    val height: Int
    val simpleHashCode: Int
    val isUriItem: Boolean

    val isBroken: Boolean
    val isJpeg: Boolean

    val orientation : Int

    /**
     * Uses the Images external collection when isImage holds and the Video collection for every
     * other type, including Unsupported, then appends mediaId; for example, image mediaId 42 ends
     * in /42.
     */
    val contentUri: Uri
        get() {
            val baseUri : Uri = if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

            return Uri.withAppendedPath(baseUri, mediaId.toString())
        }
}
