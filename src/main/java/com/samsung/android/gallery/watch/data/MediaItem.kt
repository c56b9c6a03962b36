/*
 * Holds one gallery media entry as mutable fields and exposes them through ThumbnailInterface, so
 * thumbnail code can read path, size, orientation and cache keys from it. Fields are filled by the
 * constructor or assigned directly, as MediaItemBuilder does from a cursor row. Mime type and
 * storage type are set apart from the constructor. Equality and hashing cover the same five
 * fields, so an item used as a map key must keep those fields unchanged while it is stored.
 */
package com.samsung.android.gallery.watch.data

import android.text.TextUtils
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.abstraction.MimeType
import com.samsung.android.gallery.watch.abstraction.StorageType
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterface
import java.util.Objects

class MediaItem : ThumbnailInterface {

    override var isBroken: Boolean = false
    var isCameraControllerVideoType: Boolean = false
    var mMimeType: String? = null
    /**
     * Defaults to Local, and isUriItem is true only when this is set to UriItem.
     */
    var mStorageType: StorageType = StorageType.Local
    var mPath: String? = null
    var mMediaId: Long = 0
    var mMediaType: MediaType? = null
    var mDateModified: Long = 0
    var mOrientation: Int = 0
    var mFileSize: Long = 0
    var mWidth: Int = 0
    var mHeight: Int = 0
    var mTitle: String? = null

    constructor()

    constructor(path: String?, mediaId: Long, mediaType: MediaType,
            dateModified: Long, orientation: Int, fileSize: Long,
            width: Int, height: Int, title: String?) : this() {
        mPath = path
        mMediaId = mediaId
        mMediaType = mediaType
        mDateModified = dateModified
        mOrientation = orientation
        mFileSize = fileSize
        mWidth = width
        mHeight = height
        mTitle = title
    }

    /**
     * Gives the same value as hashCode, so it follows the five fields that equals compares.
     */
    override val simpleHashCode: Int get() {
        return hashCode()
    }

    override fun setSize(width: Int, height: Int) {
        mWidth = width
        mHeight = height
    }

    override fun setOrientation(orientation: Int) {
        mOrientation = orientation
    }

    override val path: String?
        get() = mPath

    override val storageType: StorageType
        get() = mStorageType

    override val width: Int
        get() = mWidth

    override val height: Int
        get() = mHeight

    override val orientation: Int
        get() = mOrientation

    override val mediaId: Long
        get() = mMediaId

    /**
     * Returns the media id as well, so fileId and mediaId never differ for this type.
     */
    override val fileId: Long
        get() = mMediaId

    override val mimeType: String?
        get() = mMimeType

    fun setMimeType(mimeType: String) {
        mMimeType = mimeType
    }

    fun setMediaId(mediaId: Long) {
        // nothing to do
    }

    override val mediaType: MediaType? get() = mMediaType

    fun setMediaType(mediaType: MediaType) {
        mMediaType = mediaType
    }

    override val fileSize: Long get() {
        return mFileSize
    }

    override val dateModified: Long get() {
        return mDateModified
    }

    /**
     * Includes the modification date, so the key changes when the file is modified. For example,
     * id 7, path p and date 100 give "7/p/100".
     */
    override val thumbCacheKey: String get() {
        return "$mediaId/$mPath/$mDateModified"
    }

    /**
     * Leaves out the date, unlike thumbCacheKey, so this key stays the same after the file is
     * modified.
     */
    override val diskCacheKey: String get() {
        return "$mPath/$mediaId"
    }

    override val isJpeg: Boolean
        get() = isJpeg(MimeType.getMimeType(mMimeType))

    override val isUriItem: Boolean
        get() = mStorageType == StorageType.UriItem

    /**
     * True when the side that is vertical on screen is more than six times the other side. At
     * orientation 0 or 180 that side is the stored height, and at 90 or 270 it is the stored
     * width. A 100x700 item at 0 gives 700 > 600, so true; the same item at 90 gives false. Any
     * other orientation value gives false.
     */
    override val isVerticalBigPanorama: Boolean
        get() = (height > width * 6) && (orientation == 0 || orientation == 180) ||
                (width > height * 6) && (orientation == 90 || orientation == 270)

    @Suppress("SameParameterValue")
    private fun isJpeg(mt: MimeType) = mt === MimeType.JPG

    @Suppress("SameParameterValue")
    private fun isBmp(mt: MimeType) = mt === MimeType.BMP

    private fun isHeif(mt: MimeType) = mt === MimeType.HEIF

    @Suppress("SameParameterValue")
    private fun isPng(mt: MimeType) = mt === MimeType.PNG

    /**
     * Passes the path to MimeType.getMimeType as well, unlike isJpeg. It is false for any broken
     * item, whatever its type.
     */
    val isSupportRegionDecoding: Boolean
        get() {
            val mt: MimeType = MimeType.getMimeType(mMimeType, mPath)
            return !isBroken && (isJpeg(mt) || isPng(mt) || isHeif(mt) || isBmp(mt))
        }

    fun setDateAdded(dateAdded: Long) {}

    fun setDateTaken(dateTaken: Long) {}

    /**
     * Compares id, orientation, path, title and size, and TextUtils.equals treats two null strings
     * as equal. Dates, dimensions, mime type and storage type are not compared, so items that
     * differ only in those are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is MediaItem &&
                other.mediaId == mediaId &&
                other.orientation == orientation &&
                TextUtils.equals(other.mPath, mPath) &&
                TextUtils.equals(other.mTitle, mTitle) &&
                other.fileSize == fileSize
    }

    /**
     * Hashes exactly the fields that equals compares, so equal items always have equal hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(mediaId, orientation, mPath, mTitle, fileSize)
    }
}
