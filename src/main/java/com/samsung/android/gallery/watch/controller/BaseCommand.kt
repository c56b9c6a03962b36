package com.samsung.android.gallery.watch.controller

import android.content.Context

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.Log

/**
 * Base for commands started through execute, which binds the given EventContext, copies its
 * context, blackboard and application context into fields, then calls onExecute followed by
 * onPostExecute. A null handler raises AssertionError. A handler missing any of the three values
 * only logs an error and skips both hooks.
 */
abstract class BaseCommand {
    @JvmField protected val TAG = javaClass.simpleName
    private lateinit var mHandler: EventContext
    private var mContext: Context? = null
    private var mAppContext: Context? = null
    private var mBlackboard: Blackboard? = null

    protected fun getTAG(): String {
        return TAG
    }

    fun execute(handler: EventContext?, vararg args: Any?) {
        Log.d(TAG, "execute $TAG")
        Log.majorEvent("execute $TAG")
        if (handler == null) {
            throw AssertionError("fail to execute command")
        }
        mHandler = handler
        mContext = mHandler.context
        mBlackboard = mHandler.blackboard
        mAppContext = mHandler.applicationContext
        // All three must be present before either hook runs, so subclasses may use the non-null
        // getters below inside onExecute.
        if (mContext == null || mBlackboard == null || mAppContext == null) {
            Log.e(TAG, "execute $TAG failed. handler's context is not available")
            return
        }
        onExecute(mHandler, *args)
        onPostExecute()
    }

    protected abstract fun onExecute(handler: EventContext, vararg args: Any?)

    /**
     * Throws if read before a successful execute has set the field.
     */
    protected val context: Context
        get() = mContext!!

    protected val blackboard: Blackboard
        get() = mBlackboard!!

    protected open fun onPostExecute() {}
}
