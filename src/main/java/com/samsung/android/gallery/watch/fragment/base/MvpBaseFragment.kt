package com.samsung.android.gallery.watch.fragment.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.wear.widget.SwipeDismissFrameLayout
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log

/**
 * The presenter is created in onAttach and dropped in onDestroy. The inflated view is kept and
 * handed back on later onCreateView calls.
 */
abstract class MvpBaseFragment<V : IMvpBaseView, P : MvpBasePresenter<V>> : Fragment(), IMvpBaseView {
    @JvmField protected val TAG = this.javaClass.simpleName

    var mPresenter: P? = null
        private set
    lateinit var mBlackboard: Blackboard
    private lateinit var mBlackboardTag: String
    protected var mLocationKey: String? = null
    private var mViewReady = false
    private var mBackupView: View? = null

    init {
        Log.d(TAG, "construct")
    }

    /**
     * After a swipe-dismiss, the kept view is hidden. With an empty back stack, the host is asked
     * to end itself; otherwise only this fragment is finished.
     */
    private val mSwipeDismissCallBack: SwipeDismissFrameLayout.Callback = object : SwipeDismissFrameLayout.Callback() {
        override fun onDismissed(layout: SwipeDismissFrameLayout) {
            Log.d(getTAG(), "onDismissed")
            mBackupView?.let { it.visibility = View.GONE }
            if (isFirstFragment()) {
                mBlackboard.publish("command://request_suicide", null)
            } else {
                mBlackboard.publish("command://MoveCMD", "command://MoveCMD/FinishFragment")
            }
        }
    }

    fun getTAG(): String {
        return TAG
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
        initBaseFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            Trace.beginSection("$TAG onCreateView")
            Log.d(TAG, "onCreateView")
            // Inflation and callback registration run only when no view is kept, so the callback
            // is never added twice to the same layout.
            if (mBackupView == null) {
                mBackupView = inflater.inflate(getLayoutId(), container, false)
                if (mBackupView is SwipeDismissFrameLayout) {
                    (mBackupView as SwipeDismissFrameLayout).addCallback(mSwipeDismissCallBack)
                }
            }
            // A kept view may have been hidden by onDismissed, so it is made visible again before
            // reuse.
            mBackupView?.let { it.visibility = View.VISIBLE }
            return mBackupView
        } finally {
            Trace.endSection()
        }
    }

    abstract fun getLayoutId(): Int

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged")
        mPresenter?.onHiddenChanged(hidden)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Trace.beginSection("$TAG onCreate")
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // The presenter already exists here because onAttach runs before onCreate.
        mPresenter?.onCreateView()
        Trace.endSection()
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")
        // Because the view is reused, this flag makes the presenter's onViewCreated run once until
        // onDestroy resets it.
        if (!mViewReady) {
            mViewReady = true
            mPresenter?.onViewCreated(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // The presenter is told first, then the view is released, and clearing mPresenter last
        // makes isDestroyed() return true.
        mPresenter?.onViewDestroyed()
        releaseView()

        mViewReady = false
        mPresenter = null
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    override fun onResume() {
        super.onResume()
        mPresenter?.onViewResumed()
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        mPresenter?.onViewPaused()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Cleared after super, so nothing saved by the superclass is kept for recreation.
        outState.clear()
    }

    open fun releaseView() {
        // The callback is removed before the reference is dropped, so the layout no longer holds
        // the fragment's callback.
        if (mBackupView is SwipeDismissFrameLayout) {
            (mBackupView as SwipeDismissFrameLayout).removeCallback(mSwipeDismissCallBack)
        }
        mBackupView = null
    }

    private fun initBaseFragment() {
        // Ordered so mBlackboard and mLocationKey are set before createPresenter runs and the key
        // is passed on.
        setBlackboard()
        val bundle = arguments
        bundle?.let { loadArguments(bundle) }
        createMvpModule()
    }

    private fun createMvpModule() {
        mPresenter = createPresenter()
        mLocationKey?.let {
            mPresenter?.setLocationKey(it)
        }
    }

    /**
     * The presenter which has a responsibility to make the data displayed in the view
     */
    abstract fun createPresenter(): P?

    protected open fun loadArguments(bundle: Bundle) {
        mLocationKey = bundle.getString("locationKey")
        bundle.getString("callerKey")
    }

    override fun getLocationKey(): String? {
        return mLocationKey
    }

    private fun setBlackboard() {
        // Keyed by the activity's string form, so fragments of the same activity instance share
        // one Blackboard.
        mBlackboardTag = "$activity"
        mBlackboard = Blackboard.getInstance(mBlackboardTag)
    }

    override fun getBlackboard(): Blackboard {
        return mBlackboard
    }

    final override fun getApplicationContext(): Context? {
        return activity?.applicationContext
    }

    override fun isFirstFragment(): Boolean {
        // False when detached from a fragment manager; true only with zero back stack entries.
        return fragmentManager != null && fragmentManager!!.backStackEntryCount == 0
    }

    override fun isViewReady(): Boolean {
        return mViewReady
    }

    override fun isDestroyed(): Boolean {
        // Also true before onAttach, or when createPresenter returned null.
        return mPresenter == null
    }

    open fun isViewActive(): Boolean {
        return !isDestroyed()
    }

    open fun getFragmentTag(target: String): String {
        // The argument is ignored; with no location key, the literal string "null" is returned.
        return mLocationKey ?: "null"
    }

    override fun onHandleEvent(eventMessage: EventMessage): Boolean {
        return mPresenter?.handleEvent(eventMessage) ?: false
    }

    open fun supportSharedTransition(): Boolean {
        val cleanKey =
            mLocationKey?.let { ArgumentsUtil.removeArgs(it) }
        return (cleanKey != null && cleanKey.endsWith("location://pictures/viewer")
                || cleanKey != null && cleanKey.endsWith("location://pictures/viewer_select")
                || cleanKey != null && cleanKey.endsWith("viewer/viewer_select"))
    }

    override fun bindView(view: View) {}

    override fun onPrePause(finishing: Boolean) {}
}
