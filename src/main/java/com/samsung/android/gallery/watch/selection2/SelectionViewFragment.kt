/*
 * Shows a horizontal, snapping, center-zoomed list of items to select, and keeps a floating
 * selection count and the action buttons in step with the presenter's selection. onAttach reads
 * the launch mode from the blackboard, and this decides the controls: pick-and-crop mode gets one
 * done button and an "n/max" count, and any other mode gets copy and delete buttons. bindView
 * prepares the shared-element transition, snapping, listeners and accessibility. The entry
 * animation is started both by the end of the transition and by a 500 ms fallback, and a
 * visibility check lets only the first run do anything. The presenter then calls updateToolbar on
 * each selection change, which refreshes the count, the select-all checkbox and the button state,
 * and restarts the count's hide timer.
 */
package com.samsung.android.gallery.watch.selection2

import android.content.Context
import android.content.Intent
import android.transition.Transition
import android.transition.TransitionInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.animation.SelectAllSlideInAnimation
import com.samsung.android.gallery.support.animation.SimpleAnimationListener
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.blackboard.key.LocationKey
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.support.utils.Timer
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.LaunchIntent
import com.samsung.android.gallery.watch.abstraction.LaunchModeType
import com.samsung.android.gallery.watch.abstraction.SimpleTransitionListener
import com.samsung.android.gallery.watch.databinding.FragmentSelectionBinding
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.abstraction.BaseListFragment
import com.samsung.android.gallery.watch.listview.abstraction.BaseListViewAdapter
import java.util.ArrayList

class SelectionViewFragment : BaseListFragment<ISelectionView, SelectionViewPresenter>(), ISelectionView {

    /**
     * Kept only so the transition listener can tell the adapter that the enter transition has
     * ended.
     */
    private var mAdapter: SelectionViewAdapter? = null
    private lateinit var mBinding: FragmentSelectionBinding
    private lateinit var mLaunchModeType: LaunchModeType
    private lateinit var mLaunchIntent: LaunchIntent
    private var mIsPickAndCropMode: Boolean = false
    private var mFadeOutAnimation: Animation? = null
    /**
     * Upper bound on picks, shown after the slash in the count. It stays 0 outside pick-and-crop
     * mode, and 0 also makes updateToolbar show the plain count.
     */
    private var mMaxCount: Int = 0

    /**
     * Delay in milliseconds after which the visible selection count starts to fade out.
     */
    private var TIME_BEFORE_HIDE: Long = 2000L

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The second argument to read is the default used here, so the fragment can still start
        // with normal mode and a LaunchIntent wrapping an empty Intent.
        mLaunchModeType = mBlackboard.read("launch_mode_type", LaunchModeType.ACTION_NORMAL)
        mLaunchIntent = mBlackboard.read("launch_intent", LaunchIntent(Intent()))
        mIsPickAndCropMode = LaunchModeType.isPickCrop(mLaunchModeType)
        mMaxCount = if (mIsPickAndCropMode) mLaunchIntent.maxPickItem else 0
    }

    override fun createListViewAdapter(view: GalleryListView?): BaseListViewAdapter<ISelectionView> {
        // The location key must be set before the adapter is made, because the !! throws
        // NullPointerException on null.
        return SelectionViewAdapter(this, getLocationKey()!!).also { mAdapter = it }
    }

    override fun createPresenter(): SelectionViewPresenter {
        return SelectionViewPresenter(mBlackboard, this)
    }

    override fun startPostponedEnterTransition() {
        Log.i(getTAG(), "startPostponedEnterTransition")
        // When this fragment is nested, the parent owns the postponed transition, so the parent's
        // transition is started in place of this one.
        parentFragment?.startPostponedEnterTransition() ?: super.startPostponedEnterTransition()
    }

    override fun bindView(view: View) {
        super.bindView(view)

        // Comparing with true treats a null result the same as false.
        if (supportSharedTransition() == true) {
            // Holds the enter transition until startPostponedEnterTransition is called. The
            // inflated transition's listener then finishes the adapter setup and plays the show
            // animation.
            postponeEnterTransition()
            sharedElementEnterTransition = TransitionInflater.from(activity)
                .inflateTransition(R.transition.image_shared_element_transition).apply {
                    addListener(mTransitionListener)
                }
        }

        // Settles the horizontal list so that one item sits centered after a fling.
        LinearSnapHelper().attachToRecyclerView(mListView)

        FragmentSelectionBinding.bind(view).also { mBinding = it }

        mBinding.selectAllLayout.setOnClickListener { onSelectAllButtonClicked() }

        setButtonListeners()
        setButtonAccessibilityDelegate()

        // Fallback for when the transition listener never runs, for example when shared
        // transitions are off. playShowAnimation ignores the later of the two calls.
        playShowAnimationDelayed(500)
    }

    private val mShowAnimationRunnable = Runnable {
        playShowAnimation()
    }

    private fun playShowAnimationDelayed(delay: Long) {
        ThreadUtil.postOnUiThreadDelayed(mShowAnimationRunnable, delay)
    }

    override fun releaseView() {
        // The fallback must not run once the fragment is gone; it would need the context.
        ThreadUtil.removeCallbackOnUiThread(mShowAnimationRunnable)
        super.releaseView()
    }

    /**
     * One shared delegate that makes accessibility services announce each button with the
     * speak_button role text.
     */
    private val accessibilityButtonDelegate: AccessibilityDelegateCompat = object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfoCompat?) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            if (host != null && info != null) {
                info.roleDescription = host.context.getString(R.string.speak_button)
            }
        }
    }

    private fun setButtonAccessibilityDelegate() {
        ViewCompat.setAccessibilityDelegate(mBinding.buttonDone, accessibilityButtonDelegate)
        ViewCompat.setAccessibilityDelegate(mBinding.copyButton, accessibilityButtonDelegate)
        ViewCompat.setAccessibilityDelegate(mBinding.deleteButton, accessibilityButtonDelegate)
    }

    override fun restoreSelectionOnDataChanged(list: List<Long>?) {
        mPresenter?.restoreSelectionOnDataChanged(list)
    }

    override fun onDataChangedOnUi() {
        // Data can arrive after the view is torn down, so stop before touching the list or the
        // presenter.
        if (isDestroyed()) {
            Log.e(getTAG(), "onDataChangedOnUi view destroyed")
            return
        }

        super.onDataChangedOnUi()
        if (context != null) {
            // Selection mode is entered again after each data change, but only while the fragment
            // is attached.
            mPresenter?.enterSelectionMode()
        } else {
            Log.e(getTAG(), "null context")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getSharedViewList(blackboard: Blackboard): ArrayList<View>? {
        // Returns null when the entry is null. An entry of another type throws ClassCastException
        // at the cast.
        return blackboard.pop("data://shared_view/sharing") as ArrayList<View>?
    }

    override fun getSelectedCount(): Int {
        return mPresenter?.getSelectedCount() ?: 0
    }

    private fun setButtonListeners() {
        if (mIsPickAndCropMode) {
            mBinding.buttonDone.setOnClickListener { onDoneClicked() }
        } else {
            mBinding.copyButton.setOnClickListener { onTransferButtonClicked() }
            mBinding.deleteButton.setOnClickListener { onDeleteButtonClicked() }
        }
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return CenterZoomLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }

    override fun isSelected(position: Int): Boolean {
        // Reports nothing selected until a presenter exists.
        return mPresenter != null && mPresenter!!.isSelected(position)
    }

    private fun onSelectAllButtonClicked() {
        mPresenter?.onSelectAllButtonClicked(mBinding.selectAllCheckbox.isChecked)
    }

    override fun updateToolbar(previousCount: Int, selectedCount: Int) {
        // With max 10 in pick-and-crop mode, 3 selected shows "3/10". In any other case it shows
        // "3".
        mBinding.selectionCount.text = if (mIsPickAndCropMode && mMaxCount != 0) {
            "$selectedCount/${getMaxCount()}"
        } else {
            selectedCount.toString()
        }
        // Checked only when every item is selected. A missing list view never matches, while an
        // empty list with 0 selected does.
        mBinding.selectAllCheckbox.isChecked = (selectedCount == getListView()?.itemCount)
        animateSelectionCount()
        // The actions are disabled while nothing is selected.
        setButtonEnabled(selectedCount != 0)
    }

    private fun animateSelectionCount() {
        // A running hide countdown is stopped so that each change gives the count a full delay
        // again.
        if (Timer.isTimerRunning(TIMER_HIDE_SELECTION_COUNT)) {
            Timer.stopTimer(TIMER_HIDE_SELECTION_COUNT)
        }

        // A hidden count fades in and then starts the timer. A visible one may be fading out, so
        // that fade is cancelled and the timer restarts.
        if (mBinding.selectionCount.visibility != View.VISIBLE) {
            startCountFadeInAnimation()
        } else {
            mFadeOutAnimation?.apply {
                // The listener is removed before cancel, because a cancelled started animation
                // still reports its end, and that would set the count to GONE.
                setAnimationListener(null)
                cancel()
            }
            startCountHideTimer()
        }
    }

    private fun startCountFadeInAnimation() {
        // Animations are skipped once the view is inactive or detached.
        if (isViewActive() && context != null) {
            val selectCountView = mBinding.selectionCount
            AnimationUtils.loadAnimation(context!!, R.anim.selection_count_fade_in).apply {
                setAnimationListener(object : SimpleAnimationListener() {
                    override fun onAnimationStart(animation: Animation?) {
                        // Made visible at the start so that the fade-in can be seen, and not only
                        // after it ends.
                        selectCountView.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        startCountHideTimer()
                    }
                })
            }.also {
                selectCountView.startAnimation(it)
            }
        }
    }

    private fun startCountFadeOutAnimation() {
        if (isViewActive() && context != null) {
            val selectCountView = mBinding.selectionCount
            // Stored so animateSelectionCount can cancel it when the selection changes again
            // mid-fade.
            mFadeOutAnimation = AnimationUtils.loadAnimation(context!!, R.anim.selection_count_fade_out).apply {
                setAnimationListener(object : SimpleAnimationListener() {
                    override fun onAnimationEnd(animation: Animation?) {
                        selectCountView.visibility = View.GONE
                    }
                })
            }
            selectCountView.startAnimation(mFadeOutAnimation)
        }
    }

    private fun startCountHideTimer() {
        // Forces the count back to visible, which also undoes a fade-out that was cancelled part
        // way.
        mBinding.selectionCount.visibility = View.VISIBLE
        Timer.startTimer(TIMER_HIDE_SELECTION_COUNT, TIME_BEFORE_HIDE, object : Timer.OnTimer {
            override fun onTimer(timerType: Int) {
                // The callback checks the id, so only this timer fires the fade-out.
                if (timerType == TIMER_HIDE_SELECTION_COUNT) {
                    startCountFadeOutAnimation()
                }
            }
        })
    }

    private fun playShowAnimation() {
        // selectAllCount becomes visible when the animation starts, so it marks that the show
        // animation already ran. This makes the transition and fallback paths play it only once.
        val visibility = mBinding.selectAllCount.visibility
        Log.i(getTAG(), "playShowAnimation visibility = $visibility")
        if (visibility == View.VISIBLE) {
            return
        }

        SelectAllSlideInAnimation.getAnimation().apply {
            setAnimationListener(object : SimpleAnimationListener() {
                override fun onAnimationStart(animation: Animation?) {
                    mBinding.selectAllCount.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // The count stays up for TIME_BEFORE_HIDE after sliding in, then fades.
                    startCountHideTimer()
                }
            })
        }.also {
            mBinding.selectAllCount.startAnimation(it)
        }

        // In normal mode, one animation instance drives both the delete and copy buttons.
        AnimationUtils.loadAnimation(context!!, R.anim.selection_button_fade_in).apply {
            setAnimationListener(object : SimpleAnimationListener() {
                override fun onAnimationStart(animation: Animation?) {
                    // The buttons switch from hidden to visible as the fade-in begins.
                    updateButtonVisibility(true)
                }
            })
        }.also {
            if (mIsPickAndCropMode) {
                mBinding.buttonDone.startAnimation(it)
            } else {
                mBinding.deleteButton.startAnimation(it)
                mBinding.copyButton.startAnimation(it)
            }
        }
    }

    private fun updateButtonVisibility(isVisible: Boolean) {
        // Hidden buttons use GONE, so they take no layout space.
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        if (mIsPickAndCropMode) {
            mBinding.buttonDone.visibility = visibility
        } else {
            mBinding.deleteButton.visibility = visibility
            mBinding.copyButton.visibility = visibility
        }
    }

    private fun setButtonEnabled(isEnabled: Boolean) {
        if (mIsPickAndCropMode) {
            mBinding.buttonDone.isEnabled = isEnabled
        } else {
            mBinding.deleteButton.isEnabled = isEnabled
            mBinding.copyButton.isEnabled = isEnabled
        }
    }

    override fun notifySelectionChanged() {
        // The payload string lets the adapter rebind only the selection state and not whole items.
        mListAdapter?.notifyItemRangeChanged("selection-changed")
    }

    override fun getMaxCount(): Int {
        return mMaxCount
    }

    private fun onDoneClicked() {
        mPresenter?.onDoneButtonClicked()
    }

    private fun onTransferButtonClicked() {
        mPresenter?.onTransferButtonClicked()
    }

    private fun onDeleteButtonClicked() {
        mPresenter?.onDeleteButtonClicked()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_selection
    }

    private var mTransitionListener =
        object : SimpleTransitionListener() {
            // Runs once: the adapter is told the transition ended, the listener removes itself,
            // and the controls animate in.
            override fun onTransitionEnd(transition: Transition) {
                Log.i(getTAG(), "onTransitionEnd")
                mAdapter?.run { updateTransitionEnd() }
                transition.removeListener(this)
                playShowAnimation()
            }
        }

    override fun getLocationKeyForData(): String? {
        // Returns null when there is no location key. Otherwise the data key depends on whether
        // selection was entered from the pictures view.
        return mLocationKey?.run {
            if (LocationKey.isSelectModeFromPicturesView(this)) {
                DataKey.getViewerSelectFromPicturesViewDataKey(this)
            } else {
                DataKey.getViewerSelectDataKey(this)
            }
        }
    }

    companion object {
        // Timer id used to hide the selection count after a delay
        private const val TIMER_HIDE_SELECTION_COUNT = 1001
    }
}
