/*
 * Wraps a launch Intent so callers can read its data, type, action and known extras without null
 * checks. The constructor uses an empty Intent in place of null and keeps its own Bundle filled
 * with the extras' mappings, and the two list getters read from that Bundle. Scalar extras are
 * read from the Intent on the first call and cached in nullable wrapper fields, so later calls
 * return that first value. The list getters fall back to the data Uri and then to an empty list,
 * so they never return null.
 */
package com.samsung.android.gallery.watch.abstraction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.gallery.support.utils.Log;

import java.util.ArrayList;

public class LaunchIntent {
    private final String TAG = LaunchIntent.class.getSimpleName();
    private final Intent mIntent;
    private Bundle mExtras;

    /**
     * Null means not read yet; the matching getter sets it on its first call.
     */
    private Integer mMaxPickItem = null;
    private Integer mUriCurrentItemPosition = null;
    private Boolean mIsFromCamera = null;
    private Boolean mShowGif = null;

    public LaunchIntent(Intent intent) {
        mIntent = (intent != null) ? intent : new Intent();
        if (intent == null) {
            Log.w(TAG, "LaunchIntent is null, create empty intent");
        }

        Bundle newExtras = mIntent.getExtras();
        if (newExtras != null) {
            mExtras = new Bundle();
            // A failure while copying is printed rather than thrown, so construction still
            // succeeds.
            try {
                mExtras.putAll(newExtras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Uri getUriData() {
        return mIntent.getData();
    }

    public String getType() {
        return mIntent.getType();
    }

    public boolean isActionView() {
        return Intent.ACTION_VIEW.equals(mIntent.getAction());
    }

    public boolean isFromCamera() {
        if (mIsFromCamera == null) {
            // An absent extra reads as false here, while isShowGif defaults to true instead.
            mIsFromCamera = mIntent.getBooleanExtra("from-Camera", false);
        }
        return mIsFromCamera;
    }

    public Boolean isShowGif() {
        if (mShowGif == null) {
            mShowGif = mIntent.getBooleanExtra("showGif", true);
        }
        return mShowGif;
    }

    public int getMaxPickItem() {
        if (mMaxPickItem == null) {
            mMaxPickItem = mIntent.getIntExtra("pick-max-item",0);
        }
        return mMaxPickItem;
    }

    public int uriItemPosition() {
        if (mUriCurrentItemPosition == null) {
            mUriCurrentItemPosition = mIntent.getIntExtra("currentItemPosition",0);
        }
        return mUriCurrentItemPosition;
    }

    public ArrayList<Uri> getUriList() {
        try {
            // The cast is unchecked: a value under this key that is not an ArrayList throws
            // ClassCastException, which is caught below, and an empty list is returned.
            ArrayList<Uri> ret = mExtras == null ? null : (ArrayList<Uri>) mExtras.get("uriListData");
            if (ret != null) {
                return ret;
            }

            Uri uri = mIntent.getData();
            if (uri != null) {
                ret = new ArrayList<>();
                ret.add(uri);
                return ret;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUriList failed e=" + e.getMessage());
        }
        return new ArrayList<>();
    }

    public ArrayList<Integer> getVideoTypeList() {
        try {
            ArrayList<Integer> ret = (mExtras == null) ? null :
                    (ArrayList<Integer>) mExtras.get("cameraThumbnailTypeList");
            if (ret != null) {
                return ret;
            }

            Uri uri = mIntent.getData();
            if (uri != null) {
                ret = new ArrayList<>();
                // A lone data Uri counts as one item of type 0, matching the single-item fallback
                // in getUriList.
                ret.add(0);
                return ret;
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoTypeList failed e=" + e.getMessage());
        }
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        if (mIntent == null) {
            return "LaunchIntent[null]";
        }
        return "LaunchIntent{" +
                "mIntent=" + mIntent +
                "\n,extras = " + mExtras +
                '}';
    }


}
