/*
 * Names an event code by its decimal text, e.g. 42 gives "42".
 */
package com.samsung.android.gallery.support.blackboard.key

object EventKey {
    fun getName(what: Int): String {
        return what.toString()
    }

}
