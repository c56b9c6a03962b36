/*
 * Turns a list of shared uris into MediaItem objects for the watch gallery, appending them to the
 * caller's itemList. loadMediaItemFromUris looks only at the first uri to pick a path. If it
 * matches MediaUri, every uri is treated as a media-store entry whose last path segment is an id,
 * and all rows come from one image query through QueryExecutor. Otherwise each file or content uri
 * is built into an item by hand from its mime type and size.
 */
package com.samsung.android.gallery.watch.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.samsung.android.gallery.support.utils.FileUtils
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.abstraction.StorageType
import com.samsung.android.gallery.watch.database.QueryExecutor
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

object UriItemLoader {
    private val TAG = UriItemLoader::class.java.simpleName
    /**
     * Last selection built by loadFromContentUris; it is shared by every caller of this object and
     * replaced on each such query.
     */
    private var where: String? = null
    /**
     * Columns requested for content-uri items; each resulting row is passed as-is to
     * MediaItemLoader.load.
     */
    private val MEDIA_PROJECTION = arrayOf(
        "_id",
        "_data",
        "date_modified",
        "height",
        "width",
        "_size",
        "mime_type",
        "date_added"
    )

    /**
     * Classifies by mime prefix; the flag matters only when the prefix is neither video/ nor
     * image/, a null mime type included. For example "video/mp4" gives Video, null with the flag
     * true gives Image, and "audio/mpeg" with the flag false gives Unsupported.
     */
    fun getMediaType(mimeType: String?, isGifDefaultType: Boolean): MediaType {
        return when {
            mimeType != null && mimeType.startsWith("video/") -> MediaType.Video
            mimeType != null && mimeType.startsWith("image/") -> MediaType.Image
            isGifDefaultType -> MediaType.Image
            else -> MediaType.Unsupported
        }
    }

    /**
     * Accepts content as well as file schemes, so a content uri that failed the MediaUri match is
     * still built by hand.
     */
    fun isFileUri(uri: Uri?): Boolean {
        return uri != null && ("file" == uri.scheme || "content" == uri.scheme)
    }

    /**
     * Returns true only if itemList holds at least one item afterwards; the list is not cleared
     * first, so earlier items also count. On the media path the returned cursor is closed at once
     * because the items were already copied out of it.
     */
    @Throws(SecurityException::class)
    fun loadMediaItemFromUris(context: Context?, uriList: ArrayList<Uri>, itemList: ArrayList<MediaItem>): Boolean {
        when {
            uriList.isEmpty() -> {
                Log.e(TAG, "loadMediaItemFromUris failed. uriList is null")
                return false
            }
            // Only the first uri decides the path for the whole list.
            uriList[0] != null && MediaUri.matches(uriList[0].toString()) -> loadFromContentUris(uriList, itemList)?.close()
            else -> loadFromFileUris(context, uriList, itemList)
        }
        return itemList.size > 0
    }

    /**
     * Null uris and other schemes are logged and skipped, and idx counts only accepted uris: with
     * three uris where the second is skipped, the titles use 1 of 3 and 2 of 3.
     */
    private fun loadFromFileUris(context: Context?, uriList: ArrayList<Uri>, itemList: ArrayList<MediaItem>) {
        val uriListCount = uriList.size
        var idx = 0
        for (uri in uriList) {
            if (isFileUri(uri)) {
                idx++
                itemList.add(getMediaItem(context, uri, null, idx, uriListCount))
            } else {
                Log.e(
                    TAG, "loadMediaItemFromUris not supported uri="
                            + if (uri != null) Logger.getEncodedString(uri.toString()) else "null"
                )
            }
        }
    }

    /**
     * Mime type comes from getMimeType, and defMimeType replaces it only when the lookup gives
     * null or empty. The id is the hash of the uri string, so one uri always gets the same id,
     * while distinct uris can share one.
     */
    @Throws(SecurityException::class)
    fun getMediaItem(context: Context?, uri: Uri?, defMimeType: String?, idx: Int, uriListCount: Int): MediaItem {
        val mediaItem = MediaItem()
        mediaItem.mMimeType = getMimeType(context, uri)
        if (TextUtils.isEmpty(mediaItem.mMimeType) && defMimeType != null) {
            mediaItem.mMimeType = defMimeType
        }
        // Passing false means an unknown or missing mime type yields Unsupported.
        mediaItem.mMediaType = getMediaType(mediaItem.mMimeType, false)
        mediaItem.mStorageType = StorageType.UriItem
        mediaItem.mFileSize = getFileSize(context, uri)
        if (uri != null) {
            val path = uri.toString()
            mediaItem.mPath = path
            mediaItem.mMediaId = path.hashCode().toLong()
        }
        // The title is the unlabeled string followed by the index text formatted with idx and
        // uriListCount, e.g. 2 and 5 for the second of five accepted uris.
        if (context != null) {
            val title = "${context.getString(R.string.unlabeled)}${
                String.format(
                    context.getString(R.string.item_index_from_camera_controller),
                    idx,
                    uriListCount
                )
            }"
            mediaItem.mTitle = title
        }
        Log.v(TAG, "getMediaItem $mediaItem, ${Logger.getEncodedString(uri.toString())}")
        return mediaItem
    }

    /**
     * For a file uri, a non-null FileUtils.length of its path is used. Otherwise the resolver
     * stream's available() is used, which counts bytes readable without blocking rather than a
     * guaranteed total. A null context gives 0, and a null uri makes uri!! throw, which is caught
     * and also gives 0.
     */
    private fun getFileSize(context: Context?, uri: Uri?): Long {
        if ("file" == uri?.scheme) {
            uri.path?.let {
                FileUtils.length(it)?.let { return it }
            }
        }
        return try {
            context?.contentResolver?.openInputStream(uri!!).use {
                it?.available()?.toLong() ?: 0L
            }
        } catch (e: IOException) {
            e.printStackTrace()
            0L
        } catch (e: NullPointerException) {
            e.printStackTrace()
            0L
        }
    }

    // File uris are resolved by extension first, then by known suffixes; everything else asks the resolver.
    private fun getMimeType(context: Context?, uri: Uri?): String? {
        // The extension is lower-cased before lookup, so "IMG.JPG" is looked up as "jpg".
        if ("file" == uri?.scheme) {
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT))?.let {
                    return it
                }
            // Suffix checks run only when the file exists; a missing file falls through to the
            // resolver below. These types are reached only after the extension map returned
            // nothing.
            uri.path?.let {
                if (FileUtils.exists(it)) {
                    val lowerCase = it.lowercase(Locale.ROOT)
                    return if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) {
                        "image/jpeg"
                    } else if (lowerCase.endsWith(".gif")) {
                        "image/gif"
                    } else if (lowerCase.endsWith(".golf")) {
                        "image/golf"
                    } else if (lowerCase.endsWith(".mpo")) {
                        "image/mpo"
                    } else {
                        if (context != null) context.contentResolver.getType(uri!!) else ""
                    }

                }
            }
        }
        // With no context the result is an empty string, which getMediaItem replaces with
        // defMimeType when one is given.
        return if (context != null) context.contentResolver.getType(uri!!) else ""
    }

    /**
     * Builds one selection with a ? per uri, always against MediaUri.getImageUri(); e.g. uris
     * ending in 12 and 40 give "_id in (?,?)" with arguments 12 and 40. Rows arrive in the
     * provider's default order rather than uriList order, and ids with no row are simply absent.
     * The open cursor is returned and the caller must close it.
     */
    fun loadFromContentUris(uriList: ArrayList<Uri>, itemList: ArrayList<MediaItem>): Cursor? {
        var cursor: Cursor? = null
        when {
            uriList.isEmpty() -> {
                Log.e(TAG, "loadMediaItemFromUrisWithGroup failed. uriList is null")
                return null
            }
            uriList[0] != null && MediaUri.matches(uriList[0].toString()) -> {
                try {
                    val ids = makeIdArgs(uriList)
                    where = "_id in (${ids.joinToString(",") { "?" }})"
                    cursor = QueryExecutor.query(
                        MediaUri.getImageUri(),
                        MEDIA_PROJECTION,
                        where,
                        ids,
                        null,
                        TAG
                    )!!
                } catch (e: SQLiteException) {
                    // A SQLiteException rethrown by QueryExecutor lands here and leaves the cursor
                    // null, so nothing is added.
                    cursor = null
                    Log.e(TAG, "loadMediaItemFromUrisWithGroup failed${e.message}")
                }
                cursor?.let {
                    try {
                        if (it.moveToFirst()) {
                            do {
                                itemList.add(MediaItemLoader.load(it))
                            } while (it.moveToNext())
                        }
                    } catch (e: SQLiteException) {
                        Log.e(TAG, "loadMediaItemFromUrisWithGroup failed${e.message}")
                    }
                }
            }
        }
        // The check counts the caller's whole itemList, so earlier items keep this cursor open and
        // returned even if the query added none.
        return when (itemList.size) {
            0 -> {
                Log.e(TAG, "loadMediaItemFromUrisWithGroup failed. No data available")
                cursor?.close()
                null
            }
            else -> cursor
        }
    }

    // Last path segment (media id) of each uri, as selection arguments.
    private fun makeIdArgs(uriList: ArrayList<Uri>): Array<String> {
        return uriList.map { it.toString().substringAfterLast("/") }.toTypedArray()
    }

    // Comma-separated list of the last path segment (media id) of each uri.
    fun makeIdList(uriList: ArrayList<Uri>): String {
        // Each id is followed by a comma and the final comma is cut off, so uris ending in 3 and 7
        // give "3,7".
        val sb = StringBuilder()
        for (uri in uriList) {
            sb.append(uri.toString().substringAfterLast("/"))
            sb.append(",")
        }
        return sb.substring(0, sb.length - 1)
    }
}
