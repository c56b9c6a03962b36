/*
 * Runs the gallery's watch activity. It ties a per-instance Blackboard to two subscriber groups,
 * opens and closes shared loaders with the lifecycle, and waits for the launch permission before
 * full setup. The pre-subscribers start at construction, so list data can be preloaded before any
 * window exists. The main subscribers start only once the permission is held, either in onCreate
 * or on a later resume. Fragments are committed by replace under generated tags, kept on a tag
 * stack alongside the fragment back stack, and incoming events are walked down that stack with
 * child fragments tried before their parents.
 */
package com.samsung.android.gallery.watch.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.wearable.input.RotaryEncoder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.SubscriberManager
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.blackboard.key.LocationKey
import com.samsung.android.gallery.support.library.SeApiCompat
import com.samsung.android.gallery.support.preference.GalleryPreference
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.LaunchIntent
import com.samsung.android.gallery.watch.fragment.base.IMvpBaseView
import com.samsung.android.gallery.watch.graphics.BitmapPool
import com.samsung.android.gallery.watch.pictures.recyclerview.PicturesFragment
import com.samsung.android.gallery.watch.publisher.BitmapDataPublisher
import com.samsung.android.gallery.watch.publisher.DataChangeEventPublisher
import com.samsung.android.gallery.watch.publisher.LifecycleReloader
import com.samsung.android.gallery.watch.publisher.ListDataPublisher
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.selection2.SelectionViewFragment
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import com.samsung.android.gallery.watch.utils.NetworkUtils
import com.samsung.android.gallery.watch.viewer.container.ViewerFragment

import java.util.ArrayList
import java.util.Collections
import java.util.Stack

@Suppress("DEPRECATION")
open class GalleryWatchActivity : FragmentActivity(), IGalleryWatchActivityView {

    /**
     * Holds the wrapper built from the first intent seen; later calls to getLaunchIntent return
     * this same object.
     */
    private var mLaunchIntent: LaunchIntent? = null
    /**
     * Set true only when onCreate finds the launch permission missing, so that onResume checks
     * again and asks again.
     */
    private var mWaitingPermission = false

    private val TAG = this::class.java.simpleName

    /**
     * Keyed by this instance's toString(), the same key passed to reset() in onDestroyInternal, so
     * each activity instance gets its own board.
     */
    protected val mBlackboard: Blackboard = Blackboard.getInstance(toString())

    /**
     * Property initializers run in declaration order, so mBlackboard must be declared above these
     * lines. createSubscribers() is open and runs here, during construction, before any subclass
     * field is initialized.
     */
    private val mSubscriberManager: SubscriberManager = SubscriberManager(createSubscribers())
    private val mPreSubscriberManager: SubscriberManager = SubscriberManager(createPreSubscribers())
    private val mCompat = GalleryWatchCompat(mBlackboard)

    /**
     * Tags of committed fragments, from bottom to top, kept in step with the back stack by
     * commitFragment, finishFragment and onBackPressed.
     */
    private val mFragmentTagStack: Stack<String> = Stack()

    /**
     * Runs after the property initializers above, so both subscriber managers and the stack
     * already exist.
     */
    init {
        Log.p(TAG, "onConstruct")
        mBlackboard.publishIfEmpty("debug://fragment_stack", mFragmentTagStack)
        initInstance()
    }

    private fun initInstance() {
        // The pre-subscribers start before the preload command is published, so the list publisher
        // is in place when that command goes out.
        mPreSubscriberManager.onCreate()
        preloadData()
    }

    open fun preloadData() {
        mBlackboard.publish("command://PreloadData", null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Trace.beginSection("APP_GalleryActivity onCreate")
        val startTime = System.currentTimeMillis()
        Log.se("onCreate")
        // The !! throws if getInstance() returns null.
        GalleryPreference.getInstance()!!.saveState("is_first_launch_completed", true)
        val createEntryIntent = intent
        val intent = getLaunchIntent(createEntryIntent)
        mBlackboard.publish("launch_intent", intent)
        Log.p(TAG, "onCreate")

        // The lifecycle marker, thumbnail loader, analytics and bitmap pool are set up before
        // super.onCreate. The matching close calls are in onDestroy.
        mBlackboard.publish("lifecycle://last_activity_lifecycle", "lifecycle://on_activity_create")
        ThumbnailLoader.getInstance().open()
        AnalyticsLogger.open()
        BitmapPool.open()

        Trace.beginSection("APP_super.onCreate")
        super.onCreate(savedInstanceState)
        Trace.endSection()
        // Runs before setContentView. With the permission held, the main subscribers start and the
        // activity is published before the layout is inflated. Without it, only the flag is set.
        inspectMandatoryPermission()
        Trace.beginSection("setContentView")
        setContentView(R.layout.activity_main)
        Trace.endSection()
        Trace.endSection()
        Log.p(TAG, "GalleryWatchActivity onCreate +" + (System.currentTimeMillis() - startTime))
    }

    override fun onResume() {
        Trace.beginSection("APP_GalleryActivity onResume")
        val startTime = System.currentTimeMillis()
        Log.se("ON-RESUME")
        Trace.beginSection("APP_super.onResume")
        super.onResume()
        Trace.endSection()
        mCompat.onResume()
        // Does nothing unless onCreate found the permission missing. This lets a grant that
        // arrives while the activity is paused finish the setup here.
        acquireMandatoryPermission()
        // publish keeps the latest lifecycle state for later readers, while publishEvent notifies
        // the current listeners once.
        mBlackboard.publish("lifecycle://last_activity_lifecycle", "lifecycle://on_activity_resume")
        mBlackboard.publishEvent("lifecycle://on_activity_resume", null)
        Log.se("Executed")
        Log.p(TAG, "GalleryWatchActivity onResume +" + (System.currentTimeMillis() - startTime))
        Trace.endSection()
    }

    override fun onPause() {
        Log.p(TAG, "onPause")
        super.onPause()
        mBlackboard.publish("lifecycle://last_activity_lifecycle", "lifecycle://on_activity_pause")
        mBlackboard.publishEvent("lifecycle://on_activity_pause", null)
        mCompat.onPause()
    }

    override fun onDestroy() {
        Log.p(TAG, "onDestroy")
        // Any transfer still running is cancelled before the lifecycle marker changes and the
        // shared resources close.
        FileSenderSession.cancelTransferOnActivityDestroy(this)
        mBlackboard.publish("lifecycle://last_activity_lifecycle", "lifecycle://on_activity_destroy")
        ThumbnailLoader.getInstance().close()
        AnalyticsLogger.close()
        BitmapPool.close()
        super.onDestroy()
        // Runs after super.onDestroy. The destroy event goes out first, then both subscriber
        // groups are torn down, and the board is reset last.
        onDestroyInternal()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops everything super saved, fragment state included, so a recreated activity starts
        // with no restored fragments. This matches the tag stack, which is not saved either.
        outState.clear()
    }

    private fun onDestroyInternal() {
        mBlackboard.publishEvent("lifecycle://on_activity_destroy", null)
        mSubscriberManager.onDestroy()
        mPreSubscriberManager.onDestroy()
        mBlackboard.reset(toString())
    }

    private fun getLaunchIntent(createEntryIntent: Intent): LaunchIntent {
        if (mLaunchIntent == null) {
            mLaunchIntent = LaunchIntent(createEntryIntent)
        }
        return mLaunchIntent!!
    }

    private fun setPermissionCheckRequired(required: Boolean) {
        mWaitingPermission = required
    }

    private fun isPermissionCheckRequired(): Boolean {
        return mWaitingPermission
    }

    /**
     * When the permission is now held, the pictures data is requested again and setup finishes.
     * Otherwise the request is repeated on each resume for as long as the flag stays set.
     */
    private fun acquireMandatoryPermission() {
        if (isPermissionCheckRequired()) {
            if (RuntimePermissionUtil.hasLaunchPermission(this)) {
                // The data preloaded before the grant could not be read: ask for it again.
                BlackboardUtils.publishDataRequestForce(mBlackboard, LocationKey.picturesLocationKey)
                afterAcquirePermissions()
            } else {
                mCompat.acquireLaunchPermission(this)
            }
        }
    }

    private fun inspectMandatoryPermission() {
        if (RuntimePermissionUtil.hasLaunchPermission(this)) {
            afterAcquirePermissions()
        } else {
            setPermissionCheckRequired(true)
        }
    }

    /**
     * The flag is cleared first, so a later resume cannot run onCreateInternal a second time.
     * onCreateInternal therefore runs at most once per instance.
     */
    private fun afterAcquirePermissions() {
        setPermissionCheckRequired(false)
        onCreateInternal()
    }

    /**
     * Starts the main subscribers and then publishes the context and the activity, which they may
     * read. It also subscribes this activity to the finish command and to the thumbnail-done
     * signal.
     */
    private fun onCreateInternal() {
        mSubscriberManager.onCreate()
        mBlackboard.publish("data://app_context", applicationContext)
        mBlackboard.publish("data://activity", this)
        mBlackboard.publishEvent("lifecycle://on_activity_create", null)
        mBlackboard.subscribe("command://request_suicide", object : SubscriberListener {
            override fun onNotify(sender: Any?, bundle: Bundle?) {
                finish()
            }
        })
        mBlackboard.subscribe("lifecycle://on_thumbnail_load_done", object : SubscriberListener {
            override fun onNotify(sender: Any?, bundle: Bundle?) {
                onThumbLoadDone()
            }
        })
    }

    private fun onThumbLoadDone() {
        // The network capability setup waits 500 ms after thumbnails finish loading and runs off
        // the main thread.
        ThreadUtil.postOnBgThreadDelayed(Runnable { NetworkUtils.initCapability() }, 500)
    }

    private fun createPreSubscribers(): MutableList<Subscriber> {
        val subscribers = ArrayList<Subscriber>()
        subscribers.add(ListDataPublisher(mBlackboard))
        return subscribers
    }

    /**
     * Called from a field initializer during construction, so overrides must not rely on subclass
     * state.
     */
    open fun createSubscribers(): MutableList<Subscriber> {
        val subscribers = ArrayList<Subscriber>()
        subscribers.add(createViewNavigator(mBlackboard))
        subscribers.add(DataChangeEventPublisher(mBlackboard))
        subscribers.add(BitmapDataPublisher(mBlackboard))
        subscribers.add(LifecycleReloader(mBlackboard))
        return subscribers
    }

    /**
     * An override point for subclasses. It runs inside createSubscribers, so it is also called
     * during construction.
     */
    protected open fun createViewNavigator(bb: Blackboard): Subscriber {
        return ViewNavigator(bb, this)
    }

    override fun handleEvent(msg: EventMessage) {
        handleEventOnStack(msg)
    }

    override fun handleBroadcastEvent(msg: EventMessage) {
        handleBroadcastEventOnStack(msg)
    }

    /**
     * Returns null when no fragment has been committed yet.
     */
    override fun getTopFragmentTag(): String? {
        return if (mFragmentTagStack.empty()) null else mFragmentTagStack.peek()
    }

    /**
     * Pops fragments while the top one is volatile. Each pop removes a tag, so the loop moves down
     * the stack. It stops when the top is not volatile or no fragment is found for the top tag.
     */
    private fun finishVolatileFragment(fragment: IMvpBaseView?) {
        var top = fragment
        while (top != null && top.isVolatileFragment()) {
            finishPopupFragment()
            top = getTopFragment()
        }
    }

    /**
     * The current location's URL removal is published before the pop, while that location is still
     * current.
     */
    private fun finishPopupFragment() {
        val currentLocation = BlackboardUtils.readLocationKeyCurrent(mBlackboard)
        mBlackboard.publishEvent("command://RemoveURL", currentLocation)
        finishFragment()
    }

    override fun commitFragment(fragment: Fragment, ftag: String, transitionViews: ArrayList<View>?): Boolean {
        // Every committed fragment must implement IMvpBaseView, because getTopFragment and the
        // event walkers cast to it.
        if (fragment !is IMvpBaseView) {
            throw AssertionError("fragment have to implement IMvpBaseView")
        }
        // Flushes queued transactions so that getTopFragment sees the committed state.
        supportFragmentManager.executePendingTransactions()
        // For example, ftag "viewer" with hashCode 439 gives the tag "viewer@1b7".
        val tag = "$ftag@${Integer.toHexString(fragment.hashCode())}"
        val topFragment = getTopFragment()
        val transaction = supportFragmentManager.beginTransaction()
        var isInReOrder = false
        // A shared transition applies only to viewer over pictures, selection over pictures, or
        // selection over viewer.
        if (isAllowSharedTransaction(fragment, topFragment)) {
            // The fade animations are skipped only when a selection view opens over the viewer.
            if (fragment !is SelectionViewFragment || topFragment !is ViewerFragment) {
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            }
            // Only the first view is used as the shared element, and only if it has a transition
            // name.
            if (transitionViews != null && transitionViews[0] != null && transitionViews[0]!!.transitionName != null)
                transaction.addSharedElement(transitionViews[0]!!, transitionViews[0]!!.transitionName)
            isInReOrder = true
        }

        // Reordering is allowed only for the shared-element case chosen above.
        transaction.setReorderingAllowed(isInReOrder)
        topFragment?.onPrePause(isInReOrder)
        // Volatile fragments are popped before the replace, so the new fragment never sits on top
        // of one.
        finishVolatileFragment(topFragment)

        transaction.replace(R.id.content, fragment, tag)
        // The first fragment gets no back-stack entry. That makes it the root that onBackPressed
        // treats specially.
        if (!mFragmentTagStack.empty()) {
            transaction.addToBackStack(null)
        }
        // The tag is pushed before the commit and popped again if the commit throws, so the stack
        // matches what was committed.
        pushFragmentTag(tag)
        LocationKey.filterPrivateLog(tag)
        Log.d(TAG, "commitFragment {${mFragmentTagStack.size},$tag,$isInReOrder}")
        return try {
            transaction.commitAllowingStateLoss()
            true
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commitFragment failed. move back", e)
            popFragmentTag()
            false
        }
    }

    /**
     * The second argument is the current top fragment, which may be null. A null top never allows
     * a shared transition.
     */
    private fun isAllowSharedTransaction(fragment: Fragment, view: IMvpBaseView?): Boolean {
        return ((fragment is ViewerFragment && view is PicturesFragment<*, *>) ||
                (fragment is SelectionViewFragment && view is PicturesFragment<*, *>) ||
                (fragment is SelectionViewFragment && view is ViewerFragment))
    }

    /**
     * Reports true as soon as finish() has been requested, not only after destruction.
     */
    override fun isActivityDestroyed(): Boolean {
        return isDestroyed() || isFinishing
    }

    private fun getTopFragment(): IMvpBaseView? {
        val topTag = getTopFragmentTag()
        // Returns null when the stack is empty or no fragment has the top tag.
        return if (topTag != null) supportFragmentManager.findFragmentByTag(topTag) as IMvpBaseView? else null
    }

    private fun popFragmentTag() {
        if (!mFragmentTagStack.empty()) mFragmentTagStack.pop()
        traceFragmentTag()
    }

    private fun pushFragmentTag(tag: String) {
        mFragmentTagStack.push(tag)
        traceFragmentTag()
    }

    private fun traceFragmentTag() {
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun getContext(): Context {
        return this
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // A negative rotary value calls onBezelRotation(true), and zero or positive calls it with
        // false. The event always goes on to super.
        if (RotaryEncoder.getRotaryAxisValue(event) < 0) {
            getTopFragment()?.onBezelRotation(true)
        } else {
            getTopFragment()?.onBezelRotation(false)
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * The top fragment gets the first chance to handle back. Otherwise super pops the back stack.
     * If super throws IllegalStateException, pending transactions are flushed and the activity
     * finishes.
     */
    override fun onBackPressed() {
        if (onBackPressedOnFragment()) {
            Log.d(TAG, "onBackPressed consumed by fragment")
            return
        } else {
            try {
                super.onBackPressed()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "finish. fail on back press", e)
                consumePendingTransactions()
                finish()
                return
            }
        }
        // When only the root tag is left, super had no back-stack entry to pop and ends the
        // activity, so the tag is kept. Otherwise the tag is popped and a SyncBackKey move command
        // is published.
        if (mFragmentTagStack.size == 1 && getTopFragment() != null) {
            Log.i(TAG, "onBackPressed {1} destroy")
        } else {
            popFragmentTag()
            Log.d(TAG, "onBackPressed {${mFragmentTagStack.size}, ${getTopFragmentTag()}}")
            mBlackboard.publishEvent("command://MoveCMD", "command://MoveCMD/SyncBackKey")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // For example, if the timeout were 400 ms, a repeat 300 ms after key-down returns false
        // without reaching super.
        if (event.repeatCount > 0) {
            // repeated key events are only handled once the long press timeout has passed
            return (SystemClock.uptimeMillis() - event.downTime >= ViewConfiguration.getLongPressTimeout()) &&
                    super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    protected open fun onBackPressedOnFragment(): Boolean {
        val topFragment = getTopFragment()
        // While the activity is resumed but the top fragment has not reached STARTED, back is
        // consumed and does nothing. With no top fragment, isFragmentStarted returns true, so
        // control moves on.
        if (!isFragmentStarted(topFragment) && SeApiCompat.isActivityResumed(this)) {
            Log.e(TAG, "Top Fragment not ready. ignore back")
            return true
        }
        return topFragment != null && topFragment.onBackPressed()
    }

    open fun isFragmentStarted(fragment: IMvpBaseView?): Boolean {
        return if (fragment != null) {
            val fg = fragment as Fragment
            fg.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } else true
    }

    /**
     * popBackStack is asynchronous, but the tag is popped at once. If it throws
     * IllegalStateException, the immediate fallback is tried.
     */
    override fun finishFragment(): Boolean {
        Log.i(TAG, "finishFragment")
        return try {
            supportFragmentManager.popBackStack()
            popFragmentTag()
            true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            finishFragmentAllowingStateLoss()
        }
    }

    /**
     * Uses popBackStackImmediate and pops the tag. It returns false, leaving the stack unchanged,
     * if that also throws.
     */
    private fun finishFragmentAllowingStateLoss(): Boolean {
        return try {
            super.onActivityResult(Integer.MIN_VALUE, 0, null)
            supportFragmentManager.popBackStackImmediate()
            popFragmentTag()
            Log.e(TAG, "finishFragmentAllowingStateLoss")
            true
        } catch (e: IllegalStateException) {
            Log.e(TAG, "finishFragmentAllowingStateLoss failed e=${e.message}")
            false
        }
    }

    protected fun handleEventOnStack(msg: EventMessage) {
        // The event goes from the top of the stack down and stops at the first handler that
        // returns true. At each level, the children are tried before the fragment itself. Tags
        // with no live fragment are skipped. An event that no fragment handles is dropped.
        for (i in mFragmentTagStack.size - 1 downTo 0) {
            val tag = mFragmentTagStack[i]
            // A tag with no live fragment is skipped. A found fragment is cast to IMvpBaseView.
            val fragment = supportFragmentManager.findFragmentByTag(tag) as IMvpBaseView? ?: continue
            if (handleEventByChild(fragment, msg)) return
            if (handleEvent(fragment, msg)) return
        }
    }

    private fun handleEvent(view: IMvpBaseView, message: EventMessage): Boolean {
        // A destroyed view is never offered the event.
        return !view.isDestroyed() && view.onHandleEvent(message)
    }

    /**
     * A focused child gets the only try. Without one, the child list is reversed in place and
     * tried from last to first until one handles the event.
     */
    private fun handleEventByChild(fragment: IMvpBaseView, message: EventMessage): Boolean {
        val focusedChild = fragment.getFocusedChild()
        if (focusedChild != null) {
            return handleEvent(focusedChild, message)
        }
        val fragments = fragment.getChildFragments()
        if (fragments == null || fragments.isEmpty()) return false
        Collections.reverse(fragments)
        for (child in fragments) {
            if (child is IMvpBaseView) {
                if (handleEvent(child, message)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A broadcast reaches every live fragment on the stack, from top to bottom, with children
     * first. Return values are ignored, so nothing stops the walk.
     */
    private fun handleBroadcastEventOnStack(message: EventMessage) {
        for (i in mFragmentTagStack.size - 1 downTo 0) {
            val tag = mFragmentTagStack[i]
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                handleBroadcastEventByChild(fragment, message)
                handleEvent(fragment as IMvpBaseView, message)
            }
        }
    }

    private fun handleBroadcastEventByChild(fragment: Fragment, message: EventMessage) {
        val focusedChild = (fragment as IMvpBaseView).getFocusedChild()
        if (focusedChild != null) {
            handleEvent(focusedChild, message)
            return
        }
        // Unlike handleEventByChild, this walks the child fragment manager's list in its given
        // order, without reversing it.
        val fragments = fragment.getChildFragmentManager().fragments
        for (child in fragments) {
            if (child is IMvpBaseView) {
                handleEvent(child, message)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded as a three-element array: request code, result code and data.
        mBlackboard.publishEvent("lifecycle://on_activity_result", arrayOf<Any?>(requestCode, resultCode, data))
    }

    /**
     * Exceptions are logged and swallowed, so the finish() call that follows in onBackPressed
     * still runs.
     */
    private fun consumePendingTransactions() {
        try {
            supportFragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            Log.e(TAG, "spend pending transaction failed, e=${e.message}")
        }
    }
}
