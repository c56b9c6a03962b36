/*
 * Drives fragment navigation for the watch gallery activity. It commits a fragment for each
 * location key and keeps the visible locations in a stack guarded by LOCK. onActivityCreate must
 * run first, since it sets mLaunchIntent before preloading the pictures location and publishing a
 * move event for it. onMoveUrl commits a fragment and then pushes its location and publishes it as
 * current, while the back, commit-failure and finish commands in onMove pop it again. onCurrent
 * swaps the top entry for a new location and may request fresh data.
 */
package com.samsung.android.gallery.watch.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.blackboard.key.LocationKey
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.abstraction.LaunchIntent
import com.samsung.android.gallery.watch.cropper.CropImageFragment
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaDataFactory
import com.samsung.android.gallery.watch.fragment.base.MvpBaseFragment
import com.samsung.android.gallery.watch.pictures.recyclerview.IPicturesView
import com.samsung.android.gallery.watch.pictures.recyclerview.PicturesFragment
import com.samsung.android.gallery.watch.pictures.recyclerview.PicturesPresenter
import com.samsung.android.gallery.watch.selection2.SelectionViewFragment
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import com.samsung.android.gallery.watch.viewer.container.ViewerFragment
import java.net.URLDecoder
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("UNUSED_PARAMETER")
open class ViewNavigatorController(protected val mBlackboard: Blackboard, protected var mActivityView: IGalleryWatchActivityView) {
    protected lateinit var mLaunchIntent: LaunchIntent
    protected val TAG = this.javaClass.simpleName
    private val LOCK = Any()

    /**
     * Location history, where the top entry is the location currently shown; every read and write
     * happens inside synchronized(LOCK).
     */
    private val mLocationStack = Stack<String>()
    /**
     * getAndSet lets only the first preloadDataCursor call run, even though both
     * onNavigatorCreated and onPreloadData call it.
     */
    protected val mPreloaded = AtomicBoolean(false)
    protected var mPreloadData: MediaData? = null

    init {
        // Exposes this same stack under a debug key when that key holds nothing yet.
        mBlackboard.publishIfEmpty("debug://location_key_stack", mLocationStack)
    }

    open fun onDestroy() {
        // Clearing the reference after close means a second onDestroy call skips the close.
        mPreloadData?.let {
            it.close()
            mPreloadData = null
        }
    }

    protected val context: Context
        get() = mActivityView.getContext()

    private fun commitFragment(fragment: Fragment, tag: String, sharedElementList: ArrayList<View>?): Boolean {
        return mActivityView.commitFragment(fragment, tag, sharedElementList)
    }

    fun onActivityCreate(data: Any?, bundle: Bundle?) {
        // Precondition: "launch_intent" must already be on the blackboard, because a missing or
        // differently typed value fails this cast.
        mLaunchIntent = mBlackboard.read("launch_intent") as LaunchIntent
        onNavigatorCreated()
    }

    open fun onPreloadData(data: Any?, param: Bundle?) {
        preloadDataCursor(LocationKey.getPicturesLocationKey())
    }

    protected open fun onNavigatorCreated() {
        val key = LocationKey.getPicturesLocationKey()
        Log.d(TAG, "navigator created $key")
        preloadDataCursor(key)
        mBlackboard.publishEvent("command://MoveURL", key)
    }

    open fun preloadDataCursor(target: String) {
        if (!mPreloaded.getAndSet(true)) {
            Log.p(TAG, "preloadDataCursor $target")
            BlackboardUtils.publishDataRequest(mBlackboard, target)
            mPreloadData = MediaDataFactory.getInstance(mBlackboard).open(target)
        }
    }

    private fun requestCurrentData(locationKey: String) {
        BlackboardUtils.publishDataRequest(mBlackboard, locationKey)
    }

    /**
     * Example: a stack of [pictures, viewer] pops viewer and republishes pictures as current; a
     * one-entry stack is emptied without publishing anything, and an empty stack is left
     * unchanged.
     */
    private fun syncMoveBack() {
        synchronized(LOCK) {
            when {
                mLocationStack.size > 1 -> {
                    mLocationStack.pop()
                    val current = mLocationStack.peek()
                    mBlackboard.publish("location://variable/currentv1", current)
                    writeNavigateLog("back> $current")
                }
                mLocationStack.size == 1 -> {
                    mLocationStack.pop()
                    writeNavigateLog("back to empty> ")
                }
            }
        }
    }

    /**
     * With more than one entry, only the first entry equal to url is removed. A single remaining
     * entry is popped whatever url is.
     */
    private fun syncRemoveUrl(url: String) {
        synchronized(LOCK) {
            when {
                mLocationStack.size > 1 -> {
                    mLocationStack.remove(url)
                }
                mLocationStack.size == 1 -> {
                    mLocationStack.pop()
                    writeNavigateLog("back to empty> ")
                }
                else -> {}
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onMove(data: Any?, param: Bundle?) {
        // After the activity is destroyed, no command touches the stack or the fragments.
        if (mActivityView.isActivityDestroyed()) {
            Log.i(TAG, "onMove ignored activity destroyed data = $data")
            return
        }
        when (data as String?) {
            "command://MoveCMD/SyncBackKey" -> {
                syncMoveBack()
            }
            "command://MoveCMD/SyncCommitFaile" -> {
                // A failed commit is unwound the same way as a back key, by dropping the top
                // entry.
                syncMoveBack()
            }
            "command://MoveCMD/FinishFragment" -> {
                // The stack is popped only when the fragment really finished, so the history stays
                // in step with what is shown.
                if (mActivityView.finishFragment()) {
                    syncMoveBack()
                } else {
                    Log.e(TAG, "fail to finish fragment")
                }
            }
        }
    }

    /**
     * The pictures and crop keys are matched exactly, while the viewer and selection keys go
     * through LocationKey predicates. An unmatched key returns false without committing anything.
     */
    protected fun commitFragmentByLocationKey(locationKey: String, target: String): Boolean {
        Log.d(TAG, "commitFragmentByLocationKey locationKey: $locationKey target: $target")
        return when {
            locationKey == "location://pictures" -> {
                setMvpFragment(PicturesFragment<IPicturesView, PicturesPresenter<IPicturesView>>(), locationKey, target)
            }
            locationKey == "location://cropView" -> {
                setMvpFragment(CropImageFragment(), locationKey, target)
            }
            LocationKey.isContentViewer(locationKey) -> {
                setMvpFragment(ViewerFragment(), locationKey, target)
            }
            LocationKey.isViewerSelectMode(locationKey) -> {
                setMvpFragment(SelectionViewFragment(), locationKey, target)
            }
            else -> {
                false
            }
        }
    }

    fun onMoveUrl(data: Any?, bundle: Bundle?) {
        val location = data as String
        // target is the location with its arguments stripped, and it is used to build the fragment
        // tag.
        val target = ArgumentsUtil.removeArgs(location)
        if (!commitFragmentByLocationKey(location, target)) {
            Log.e(TAG, "onMoveUrl failed.  for $target")
            // On failure the in-progress move flag is cleared and nothing is pushed, so the stack
            // holds only committed locations.
            mBlackboard.erase("data://on_location_moving")
            return
        }

        synchronized(LOCK) {
            // The push happens after a successful commit, which keeps the stack from ever holding
            // a location whose fragment failed to commit.
            mLocationStack.push(location)
        }
        mBlackboard.publish("location://variable/currentv1", location)
    }

    fun onRemoveUrl(data: Any?, bundle: Bundle?) {
        syncRemoveUrl(data as String)
    }

    private fun setMvpFragment(fragment: MvpBaseFragment<*, *>, locationKey: String, target: String): Boolean {
        return setMvpFragment(fragment, locationKey, fragment.getFragmentTag(target),
                fragment.getSharedViewList(mBlackboard))
    }

    private fun setMvpFragment(fragment: MvpBaseFragment<*, *>, locationKey: String, tag: String, list: ArrayList<View>?): Boolean {
        // Arguments are attached before the commit so the fragment can read its locationKey and
        // callerKey when it starts.
        setLocationKey(fragment, locationKey)
        return commitFragment(fragment, tag, list)
    }

    private fun loadData(locationKey: String, target: String) {
        // Data is re-requested only for targets listed in the shared sLocationWithCurrent set.
        if (isRequestByCurrent(target)) {
            requestCurrentData(locationKey)
        }
    }

    private fun isRequestByCurrent(target: String): Boolean {
        return sLocationWithCurrent.contains(target)
    }

    fun onCurrent(data: Any?, bundle: Bundle?) {
        val location = data as String
        val target = ArgumentsUtil.removeArgs(location)
        updateHistoryStack(location)
        if (needRefreshData(location)) {
            loadData(location, target)
        }
    }

    private fun needRefreshData(location: String) =
            ArgumentsUtil.getArgValue(location, "ARGS_NO_REFRESH") == null

    private fun updateHistoryStack(location: String) {
        synchronized(LOCK) {
            // An empty stack is not seeded here, so onCurrent only replaces an existing top entry.
            if (!mLocationStack.empty()) {
                mLocationStack.pop()
                mLocationStack.push(location)
                writeNavigateLog(location)
            }
        }
    }

    private fun setLocationKey(fragment: Fragment, locationKey: String): Fragment {
        val param = Bundle()
        param.putString("locationKey", locationKey)
        // callerKey records the tag of the fragment on top before the new one is committed.
        param.putString("callerKey", mActivityView.getTopFragmentTag())
        fragment.arguments = param
        return fragment
    }

    fun onHandleEvent(data: Any?, bundle: Bundle?) {
        (data as EventMessage?)?.let {
            mActivityView.handleEvent(it)
        }
    }

    fun onHandleBroadcastEvent(data: Any?, bundle: Bundle?) {
        (data as EventMessage?)?.let {
            mActivityView.handleBroadcastEvent(it)
        }
    }

    fun onActivityResult(data: Any?, bundle: Bundle?) {
        val args = data as Array<Any>
        val requestCode = args[0] as Int
        val resultCode = args[1] as Int

    }

    open fun onRequestQuickViewItem(data: Any?, param: Bundle?) {

    }

    private fun writeNavigateLog(location: String) {
        // Locations are URL-decoded for the log, and a decoding error is caught so that logging
        // never interrupts navigation.
        try {
            Log.majorEvent(URLDecoder.decode(location, "UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * A companion-level set, shared by every controller instance, that holds the targets
         * loadData checks.
         */
        private val sLocationWithCurrent = HashSet<String>()
    }
}
