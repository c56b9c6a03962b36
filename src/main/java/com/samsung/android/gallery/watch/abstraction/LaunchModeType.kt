/*
 * Lists the ways the gallery can be launched; isPickCrop reports whether a mode is the crop-pick
 * one.
 */
package com.samsung.android.gallery.watch.abstraction

enum class LaunchModeType {
    ACTION_NORMAL,
    ACTION_PICK,
    ACTION_MULTIPLE_PICK,
    ACTION_PICK_CROP_ITEM;

    companion object {
        fun isPickCrop(type: LaunchModeType): Boolean {
            return type == ACTION_PICK_CROP_ITEM
        }
    }
}
