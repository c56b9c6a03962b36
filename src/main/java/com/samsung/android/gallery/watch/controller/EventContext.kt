package com.samsung.android.gallery.watch.controller

import android.content.Context

import com.samsung.android.gallery.support.blackboard.Blackboard

/**
 * Supplies the three values that BaseCommand.execute requires to be non-null.
 */
interface EventContext {
    val context: Context?
    val blackboard: Blackboard?
    val applicationContext: Context?
}
