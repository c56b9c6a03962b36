/*
 * Resolves image MIME strings to a fixed set of format kinds, falling back to the file extension
 * of a path. The two-argument getMimeType looks the MIME string up in MIME_TYPE_MAP and, on a
 * miss, calls the path-only overload. That overload scans the same map's keys for one containing
 * the extension. ETC stands for anything unrecognized; the constructor string is not stored.
 */
package com.samsung.android.gallery.watch.abstraction

import android.text.TextUtils
import com.samsung.android.gallery.support.utils.FileUtils
import java.util.Locale

enum class MimeType(mimeType: String) {
    JPG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    DNG("image/dng"),
    RAW("image/raw"),
    HEIF("image/heic"),
    WEBP("image/webp"),
    TIFF("image/tiff"),
    JP2("image/jp2"),
    JPX("image/jpx"),
    ETC("image/etc"); //unsupported mime-type

    companion object {
        /**
         * Several aliases share one kind, e.g. image/jpg and image/jpeg both give JPG; image/dng
         * gives RAW while image/x-adobe-dng gives DNG.
         */
        private val MIME_TYPE_MAP = HashMap<String?, MimeType>().apply {
            this["image/jpeg"] = JPG
            this["image/jpg"] = JPG
            this["image/png"] = PNG
            this["image/gif"] = GIF
            this["image/bmp"] = BMP
            this["image/x-ms-bmp"] = BMP
            this["image/x-adobe-dng"] = DNG
            this["image/x-canon-cr2"] = RAW
            this["image/x-nikon-nef"] = RAW
            this["image/x-nikon-nrw"] = RAW
            this["image/x-sony-arw"] = RAW
            this["image/x-panasonic-rw2"] = RAW
            this["image/x-olympus-orf"] = RAW
            this["image/x-fuji-raf"] = RAW
            this["image/x-pentax-pef"] = RAW
            this["image/x-samsung-srw"] = RAW
            this["image/dng"] = RAW
            this["image/heif"] = HEIF
            this["image/heic"] = HEIF
            this["image/webp"] = WEBP
            this["image/tiff"] = TIFF
            this["image/jp2"] = JP2
            this["image/jpx"] = JPX
        }

        /**
         * A null or unmapped MIME string falls through to the path; e.g. "image/x-sony-arw" gives
         * RAW without reading the path.
         */
        fun getMimeType(knownMimeType: String?, path: String?): MimeType {
            return MIME_TYPE_MAP[knownMimeType] ?: getMimeType(path)
        }

        fun getMimeType(path: String?): MimeType {
            if (!TextUtils.isEmpty(path)) {
                val extension: String = FileUtils.getExtension(path)
                val loweredExtension: String = extension.lowercase(Locale.ROOT)

                // Matching is by substring in HashMap iteration order, so an extension found in
                // several keys returns whichever comes first; "jpg" matches only image/jpg, since
                // image/jpeg lacks it.
                for (key in MIME_TYPE_MAP.keys) {
                    // The emptiness check keeps an empty extension, which every key contains, from
                    // matching; key!! holds because only non-null keys are inserted.
                    if (loweredExtension.isNotEmpty() && key!!.contains(loweredExtension)) {
                        return MIME_TYPE_MAP[key]!!
                    }
                }
            }
            // A null or empty path, no extension, or no key match, gives ETC.
            return ETC
        }
    }

}
