/*
 * Routes blackboard messages about navigation, activity lifecycle and UI events to a
 * ViewNavigatorController bound to the activity view. Most subscriptions come from
 * createSubscriberList, and one preload subscription is made directly in the constructor. Each
 * handler checks for a controller and logs when none exists. A MoveURL message raises the
 * on_location_moving flag at once on the publishing thread, and the flag is erased after the
 * current location is handled or when no controller can take the move. onDestroy drops the
 * activity view and destroys the controller, after which handlers log and return.
 */
package com.samsung.android.gallery.watch.activity

import android.os.Bundle
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import java.util.ArrayList

@Suppress("UNUSED_PARAMETER")
open class ViewNavigator : Subscriber {
    private var mDefaultController: ViewNavigatorController? = null
    var mActivityView: IGalleryWatchActivityView? = null
        private set

    /**
     * A null blackboard throws at the !!. createDefaultController is open and called here, so an
     * override runs before any of a subclass's own property initializers.
     */
    constructor(blackboard: Blackboard?, activityView: IGalleryWatchActivityView?) : super(blackboard!!) {
        this.mActivityView = activityView
        preInit()
        mDefaultController = createDefaultController()
    }

    private fun preInit() {
        // Subscribed with high priority; a preload delivered while no controller is set is ignored
        // by the safe call in onPreloadData.
        mBlackboard.subscribe("command://PreloadData", SubscriberListener { data: Any?, bundle: Bundle? -> onPreloadData(data, bundle) }, SubscriberInfo.HIGH_PRIORITY or SubscriberInfo.TRIGGER_PRELOADED_DATA)
    }

    override fun onDestroy() {
        super.onDestroy()
        mActivityView = null
        mDefaultController?.onDestroy()
        mDefaultController = null
        Log.d(TAG, "onDestroy $this")
    }

    /**
     * MoveURL is registered twice: the setWorkingCurrent entry runs on the publishing thread and
     * raises the moving flag, while the UI-thread entry does the navigation.
     */
    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("location://variable/currentv1", SubscriberListener { data: Any?, bundle: Bundle? -> onCurrent(data, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("lifecycle://on_activity_create", SubscriberListener { data: Any?, bundle: Bundle? -> onActivityCreate(data, bundle) }))
        list.add(SubscriberInfo("lifecycle://on_activity_result", SubscriberListener { data: Any?, bundle: Bundle? -> onActivityResult(data, bundle) }))
        list.add(SubscriberInfo("command://MoveURL", SubscriberListener { data: Any?, bundle: Bundle? -> onMoveUrlDirect(data, bundle) }).apply { setWorkingCurrent() })
        list.add(SubscriberInfo("command://MoveURL", SubscriberListener { data: Any?, bundle: Bundle? -> onMoveUrl(data, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://MoveCMD", SubscriberListener { data: Any?, bundle: Bundle? -> onMove(data, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://RemoveURL", SubscriberListener { data: Any?, bundle: Bundle? -> onRemove(data, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://UiEvent", SubscriberListener { data: Any?, bundle: Bundle? -> onHandleEvent(data, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://UiBroadcastEvent", SubscriberListener { data: Any?, bundle: Bundle? -> onHandleBroadcastEvent(data, bundle) }).apply { setWorkingOnUI() })
    }

    protected open fun createDefaultController(): ViewNavigatorController? {
        return if (mActivityView != null) {
            ViewNavigatorController(mBlackboard, mActivityView!!)
        } else {
            null
        }
    }

    /**
     * Subclasses can override this to send every handler to another controller; by default it is
     * the one built in the constructor.
     */
    protected open val viewNavigatorController: ViewNavigatorController?
        get() = mDefaultController

    open fun onActivityCreate(data: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onActivityCreate")
            return
        }
        viewNavigatorController!!.onActivityCreate(data, bundle)
    }

    private fun onPreloadData(data: Any?, bundle: Bundle?) {
        viewNavigatorController?.onPreloadData(data, bundle)
    }

    private fun onMove(data: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onMove")
            return
        }
        viewNavigatorController!!.onMove(data, bundle)
    }

    private fun onMoveUrlDirect(data: Any?, bundle: Bundle?) {
        mBlackboard.publish("data://on_location_moving", true)
    }

    /**
     * Private URL data is only logged when private logging is allowed.
     */
    private fun onMoveUrl(data: Any?, bundle: Bundle?) {
        if (Logger.isAllowPrivateLog()) {
            Log.p(TAG, "onMoveUrl {$data}")
        }
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onMoveUrl")
            // Without a controller the move cannot happen, so the flag raised by onMoveUrlDirect
            // is cleared here.
            mBlackboard.erase("data://on_location_moving")
            return
        }
        viewNavigatorController!!.onMoveUrl(data, bundle)
    }

    private fun onRemove(data: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onRemove")
            return
        }
        viewNavigatorController!!.onRemoveUrl(data, bundle)
    }

    private fun onCurrent(data: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onCurrent")
            mBlackboard.erase("data://on_location_moving")
            return
        }
        viewNavigatorController!!.onCurrent(data, bundle)
        // The flag is erased on both paths, after the controller handles the new location, so it
        // covers the span from a MoveURL publish to the next currentv1 update.
        mBlackboard.erase("data://on_location_moving")
    }

    private fun onHandleEvent(data: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onHandleEvent")
            return
        }
        // Events are also dropped after onDestroy, which nulls mActivityView even if an overridden
        // controller is still returned.
        if (mActivityView != null) {
            viewNavigatorController?.onHandleEvent(data, bundle)
        }
    }

    private fun onHandleBroadcastEvent(data: Any?, bundle: Bundle?) {
        // Reads the open property once, so an override is evaluated a single time per message.
        val controller = viewNavigatorController
        if (controller != null) {
            controller.onHandleBroadcastEvent(data, bundle)
        } else {
            Log.e(TAG, "null controller onHandleBroadcastEvent")
        }
    }

    private fun onActivityResult(data: Any?, bundle: Bundle?) {
        val controller = viewNavigatorController
        if (controller != null) {
            controller.onActivityResult(data, bundle)
        } else {
            Log.e(TAG, "null controller onActivityResult")
        }
    }
}
