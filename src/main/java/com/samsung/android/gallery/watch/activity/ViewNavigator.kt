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

    constructor(blackboard: Blackboard?, mActivityView: IGalleryWatchActivityView?) : super(blackboard!!) {
        this.mActivityView = mActivityView
        preInit()
        mDefaultController = createDefaultController()
    }

    private fun preInit() {
        mBlackboard.subscribe("command://PreloadData", SubscriberListener { o: Any?, bundle: Bundle? -> onPreloadData(o, bundle) }, 3)
    }

    override fun onDestroy() {
        super.onDestroy()
        mActivityView = null
        mDefaultController?.onDestroy()
        mDefaultController = null
        Log.d(TAG, "onDestroy $this")
    }

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("location://variable/currentv1", SubscriberListener { o: Any?, bundle: Bundle? -> onCurrent(o, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("lifecycle://on_activity_create", SubscriberListener { o: Any?, bundle: Bundle? -> onActivityCreate(o, bundle) }))
        list.add(SubscriberInfo("lifecycle://on_activity_result", SubscriberListener { o: Any?, bundle: Bundle? -> onActivityResult(o, bundle) }))
        list.add(SubscriberInfo("command://MoveURL", SubscriberListener { o: Any?, bundle: Bundle? -> onMoveUrlDirect(o, bundle) }).apply { setWorkingCurrent() })
        list.add(SubscriberInfo("command://MoveURL", SubscriberListener { o: Any?, bundle: Bundle? -> onMoveUrl(o, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://MoveCMD", SubscriberListener { o: Any?, bundle: Bundle? -> onMove(o, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://RemoveURL", SubscriberListener { o: Any?, bundle: Bundle? -> onRemove(o, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://UiEvent", SubscriberListener { o: Any?, bundle: Bundle? -> onHandleEvent(o, bundle) }).apply { setWorkingOnUI() })
        list.add(SubscriberInfo("command://UiBroadcastEvent", SubscriberListener { o: Any?, bundle: Bundle? -> onHandleBroadcastEvent(o, bundle) }).apply { setWorkingOnUI() })
    }

    protected open fun createDefaultController(): ViewNavigatorController? {
        return if (mActivityView != null) {
            ViewNavigatorController(mBlackboard, mActivityView!!)
        } else {
            null
        }
    }

    protected open val viewNavigatorController: ViewNavigatorController?
        get() = mDefaultController

    open fun onActivityCreate(o: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onActivityCreate")
            return
        }
        viewNavigatorController!!.onActivityCreate(o, bundle)
    }

    private fun onPreloadData(o: Any?, bundle: Bundle?) {
        viewNavigatorController?.onPreloadData(o, bundle)
    }

    private fun onMove(o: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onMove")
            return
        }
        viewNavigatorController!!.onMove(o, bundle)
    }

    private fun onMoveUrlDirect(o: Any?, bundle: Bundle?) {
        mBlackboard.publish("data://on_location_moving", true)
    }

    private fun onMoveUrl(o: Any?, bundle: Bundle?) {
        if (Logger.isAllowPrivateLog()) {
            Log.p(TAG, "onMoveUrl {$o}")
        }
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onMoveUrl")
            mBlackboard.erase("data://on_location_moving")
            return
        }
        viewNavigatorController!!.onMoveUrl(o, bundle)
    }

    private fun onRemove(o: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onRemove")
            return
        }
        viewNavigatorController!!.onRemoveUrl(o, bundle)
    }

    private fun onCurrent(o: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onCurrent")
            mBlackboard.erase("data://on_location_moving")
            return
        }
        viewNavigatorController!!.onCurrent(o, bundle)
        mBlackboard.erase("data://on_location_moving")
    }

    private fun onHandleEvent(o: Any?, bundle: Bundle?) {
        if (viewNavigatorController == null) {
            Log.e(TAG, "null controller onHandleEvent")
            return
        }
        if (mActivityView != null) {
            viewNavigatorController?.onHandleEvent(o, bundle)
        }
    }

    private fun onHandleBroadcastEvent(o: Any?, bundle: Bundle?) {
        val controller = viewNavigatorController
        if (controller != null) {
            controller.onHandleBroadcastEvent(o, bundle)
        } else {
            Log.e(TAG, "null controller onHandleBroadcastEvent")
        }
    }

    private fun onActivityResult(o: Any?, bundle: Bundle?) {
        val controller = viewNavigatorController
        if (controller != null) {
            controller.onActivityResult(o, bundle)
        } else {
            Log.e(TAG, "null controller onActivityResult")
        }
    }
}
