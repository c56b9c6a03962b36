/*
 * Holds an immutable event code, two integer arguments and an optional object, created only
 * through obtain.
 */
package com.samsung.android.gallery.support.blackboard.key

class EventMessage private constructor(
    val what: Int, val arg1: Int, private val arg2: Int, val obj: Any?
) {
    override fun toString(): String {
        // For what 5, arg1 1, arg2 2 and obj null this gives EventMessage{5, 1, 2, null}.
        return "EventMessage{" + EventKey.getName(what) + ", " + arg1 + ", " + arg2 + ", " + obj + "}"
    }

    companion object {
        fun obtain(what: Int, arg1: Int, arg2: Int, obj: Any?): EventMessage {
            return EventMessage(what, arg1, arg2, obj)
        }
    }
}
