/*
 * Runs content resolver queries and wraps each in trace sections. The public query fetches the app
 * context from AppResources and returns null without querying when there is none; otherwise the
 * private overload returns the provider's cursor as-is, null included. SQLite failures are logged
 * and rethrown to the caller. In unit-test builds, or once after mPrintLogcat is set, a text
 * description of the query is built for the log and for test inspection.
 */
package com.samsung.android.gallery.watch.database

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle
import android.system.Os
import android.util.SparseArray
import com.samsung.android.gallery.support.config.DeviceConfig
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.TimeTickLog
import java.util.Arrays

object QueryExecutor {
    private val TAG = QueryExecutor::class.java.simpleName

    /**
     * One-shot flag: the next query logs its description and then clears it.
     */
    @Volatile
    private var mPrintLogcat = false

    /**
     * Most recent query description per thread id, written only in unit-test mode.
     */
    private var mLatestQuery = SparseArray<String>()

    fun query(
        uri: Uri,
        projection: Array<String>?,
        selections: String?,
        selectionArgs: Array<String>?,
        order: String?,
        tag: String
    ): Cursor? {
        try {
            Trace.beginSection("query")
            val context = AppResources.getContext()
            if (context == null) {
                Log.e(TAG, "query failed. null context")
                onQueryFail("QueryFail : null context")
                return null
            }
            return query(context, uri, projection, selections, selectionArgs, order, tag)
        } finally {
            // Closes the section opened above on every path, the early null return included.
            Trace.endSection()
        }
    }

    private fun onQueryFail(err: String) {
        Log.e(TAG, err)
    }

    @SuppressLint("Recycle")
    private fun query(
        context: Context,
        uri: Uri,
        projection: Array<String>?,
        selections: String?,
        selectionArgs: Array<String>?,
        order: String?,
        tag: String
    ): Cursor? {
        var result: Cursor? = null
        try {
            Trace.beginSection("query@" + uri.authority)
            val log = TimeTickLog("query $tag")
            try {
                result =
                    context.contentResolver.query(uri, projection, selections, selectionArgs, order, null)
                // The elapsed time is logged only when private logging is allowed.
                if (Logger.isAllowPrivateLog()) log.tockWithLog(500)
                if (result == null)
                {
                    Log.e(TAG, "query $tag failed. null cursor for $uri")
                }
                if (DeviceConfig.UNIT_TEST || mPrintLogcat) {
                    val qInfo = "$uri ${Arrays.toString(projection)} " +
                            "$selections ${Arrays.toString(selectionArgs)} $order"
                    if (mPrintLogcat) {
                        Log.d(TAG, qInfo)
                        mPrintLogcat = false
                    }
                    if (DeviceConfig.UNIT_TEST) {
                        mLatestQuery.put(Os.gettid(), qInfo)
                        val extras = Bundle()
                        extras.putString("queryV2", qInfo)
                        // The description is also attached to the cursor's extras under "queryV2";
                        // a null cursor gets nothing.
                        result?.extras = extras
                    }
                }
            } catch (e: SQLiteException) {
                Log.e(TAG, "query $tag failed", e)
                // Rethrown after logging, so callers such as UriItemLoader must catch
                // SQLiteException themselves.
                throw e
            }
        } finally {
            Trace.endSection()
        }
        return result
    }
}
