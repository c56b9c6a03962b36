/*
 * Reads image rows through QueryExecutor in two ways: every picture, newest first by date added,
 * and the rows of one phone auto-sync folder by ascending _id. That folder is matched on
 * bucket_id, which is computed here from its path.
 */
package com.samsung.android.gallery.watch.database

import android.database.Cursor
import com.samsung.android.gallery.watch.data.MediaUri
import com.samsung.android.gallery.watch.satransfer.receiver.ReceiverConst
import java.util.Locale

object PicturesApi {
    private val MEDIA_PROJECTION = arrayOf(
        "_id",
        "_data",
        "date_modified",
        "height",
        "width",
        "_size",
        "mime_type",
        "orientation",
        "date_added",
        "_display_name"
    )

    private val MEDIA_PROJECTION_SYNC_IMAGE = arrayOf(
        "_data",
        "_id",
        "date_modified",
        "date_added",
        "_display_name",
        "bucket_id"
    )

    fun getPicturesCursor(includeGif:Boolean): Cursor? {
        // A null selection keeps all images; otherwise only the exact type image/gif is dropped.
        val where = if (includeGif) {
            null
        } else {
            "mime_type != 'image/gif'"
        }
        return QueryExecutor.query(MediaUri.getImageUri(), MEDIA_PROJECTION, where, null, "date_added DESC", "PicturesApi")
    }

    fun getSyncImageCursor(): Cursor? {
        return QueryExecutor.query(MediaUri.getImageUri(), MEDIA_PROJECTION_SYNC_IMAGE, getWhere(), null, "_id ASC", "PicturesApi")
    }

    private fun getWhere(): String {
        return "bucket_id=${getBucketId(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR)}"
    }

    /**
     * The id is the String hash of the lower-cased path, so paths differing only in case give the
     * same id.
     */
    @Suppress("SameParameterValue")
    private fun getBucketId(albumPath: String): Int {
        return albumPath.lowercase(Locale.US).hashCode()
    }
}
