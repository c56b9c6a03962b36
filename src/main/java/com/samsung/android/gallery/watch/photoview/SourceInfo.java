package com.samsung.android.gallery.watch.photoview;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.gallery.support.cache.BytesBuffer;
import com.samsung.android.gallery.support.utils.AppResources;
import com.samsung.android.gallery.support.utils.Log;
import com.samsung.android.gallery.watch.graphics.ImageRegionDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The source image a PhotoView shows: its raw size, EXIF orientation and where its bytes are (a
 * file path, a file:// or content:// uri string, or a buffer). getWidth(true) and getHeight(true)
 * are the displayed size, swapped at 90 and 270 degrees.
 */
public class SourceInfo {
    private static final String TAG = "SourceInfo";

    private int mWidth;
    private int mHeight;
    /**
     * In degrees. Only 90 and 270 swap the sides; any other value, 180 included, keeps them.
     */
    private int mOrientation;
    private String mPath;
    private BytesBuffer mData;
    private String mMimeType;
    private boolean mSupportRegionDecoding;

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth(boolean oriented) {
        // A 4000x3000 source at 90 degrees gives an oriented width of 3000.
        return oriented && isRotated() ? mHeight : mWidth;
    }

    public int getHeight(boolean oriented) {
        return oriented && isRotated() ? mWidth : mHeight;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setPath(String path) {
        mPath = path;
        mData = null;
    }

    public void setData(BytesBuffer data) {
        mData = data;
        mPath = null;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public boolean isSupportRegionDecoding() {
        return mSupportRegionDecoding;
    }

    public void setSupportRegionDecoding(boolean support) {
        mSupportRegionDecoding = support;
    }

    public boolean isSourceReady() {
        return mWidth > 0 && mHeight > 0;
    }

    public boolean isAvailable() {
        return mPath != null || mData != null;
    }

    /**
     * A buffer is compared by identity, a path by its text.
     */
    public boolean isChanged(String path, BytesBuffer data) {
        // When a buffer is given, only its identity counts, so a different buffer with the same
        // bytes is still a change.
        return data != null ? data != mData : !TextUtils.equals(path, mPath);
    }

    public boolean is0Degree() {
        return mOrientation == 0;
    }

    public boolean is90Degree() {
        return mOrientation == 90;
    }

    public boolean is180Degree() {
        return mOrientation == 180;
    }

    public boolean is270Degree() {
        return mOrientation == 270;
    }

    private boolean isRotated() {
        return mOrientation == 90 || mOrientation == 270;
    }

    /**
     * Null when the source can't be opened or decoded.
     */
    public ImageRegionDecoder createRegionDecoder() {
        ImageRegionDecoder decoder;
        if (mData != null) {
            decoder = ImageRegionDecoder.Companion.newInstance(mData.data, mData.offset, mData.length, false, null);
        } else if (isUri(mPath)) {
            byte[] bytes = readUri(mPath);
            if (bytes == null) {
                return null;
            }
            decoder = ImageRegionDecoder.Companion.newInstance(bytes, 0, bytes.length, false, null);
        } else if (mPath != null) {
            decoder = ImageRegionDecoder.Companion.newInstance(mPath, false, null);
        } else {
            return null;
        }
        // A decoder that reports itself recycled counts as a failure.
        return decoder.isRecycled() ? null : decoder;
    }

    /**
     * Reads only the bounds: outWidth and outHeight are the raw size, or -1 when unreadable.
     */
    public BitmapFactory.Options createBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        if (mData != null) {
            BitmapFactory.decodeByteArray(mData.data, mData.offset, mData.length, options);
        } else if (isUri(mPath)) {
            byte[] bytes = readUri(mPath);
            if (bytes != null) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } else if (mPath != null) {
            BitmapFactory.decodeFile(mPath, options);
        }
        return options;
    }

    private static boolean isUri(String path) {
        // Only these two schemes go through the content resolver; every other string is treated as
        // a file path.
        return path != null && (path.startsWith("content://") || path.startsWith("file://"));
    }

    private static byte[] readUri(String uri) {
        // try-with-resources closes the stream on every path out, including the null return and
        // exceptions.
        try (InputStream in = AppResources.getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            // Reads in 16 KB chunks until the stream reports no more bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "readUri failed. e=" + e.getMessage());
            return null;
        }
    }
}
