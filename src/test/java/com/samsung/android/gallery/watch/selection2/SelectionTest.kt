/*
 * Runs the gallery with real JPEGs in a temporary folder and drives the selection screen from the
 * grid and the viewer. Tests find the top fragment in R.id.content and reach cells through its
 * GalleryListView, so each helper reads the current screen afresh. The TestMedia waits and idles
 * pace the main looper against background loading. SelectionManagerTest checks SelectionManager
 * alone through a SelectableChecker that records the toasts and toolbar updates.
 */
package com.samsung.android.gallery.watch.selection2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.StartGallery
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity
import com.samsung.android.gallery.watch.dialog.ProgressDialog
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.photoview.PhotoView
import com.samsung.android.gallery.watch.pictures.recyclerview.PicturesFragment
import com.samsung.android.gallery.watch.viewer.container.ViewerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * J6 and J7 from the launched app: a long press in the grid or the viewer opens the selection
 * screen on that picture; taps and select-all move the checks and the count; delete removes the
 * selected pictures from the media provider and their files, and the grid follows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartGallery.WATCH)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectionTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var controller: ActivityController<GalleryWatchActivity>? = null
    private lateinit var activity: GalleryWatchActivity

    @After
    fun tearDown() {
        // Only runs if launch set a controller, and drives the activity through pause, stop and
        // destroy between tests.
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(count: Int): List<File> {
        val files = StartGallery.addJpegs(folder.root, count)
        controller = StartGallery.launch(true)
        activity = controller!!.get()
        // Reversed so that index i is the file in grid position i, as the delete test's remaining
        // files 0 and 3 show.
        return files.reversed()
    }

    private fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.content)

    private fun list() = top()!!.requireView().findViewById<GalleryListView>(R.id.my_recycler_view)!!

    private fun holder(position: Int) = list().findViewHolderForAdapterPosition(position) as ListViewHolder

    private fun checked(position: Int) = holder(position).itemView.findViewById<AppCompatCheckBox>(R.id.check_box)!!.isChecked

    private fun count() = find<TextView>(R.id.selection_count).text.toString()

    private fun click(id: Int) {
        find<View>(id).performClick()
        // Idles after the click so the count and checks update before the next assertion.
        TestMedia.idle(100)
    }

    private fun longPressCell(position: Int) {
        // Waits until the cell is bound to a media item, since a long press on an empty holder has
        // nothing to select.
        TestMedia.waitUntil { (list().findViewHolderForAdapterPosition(position) as ListViewHolder?)?.getMediaItem() != null }
        holder(position).itemView.performLongClick()
        awaitSelection(position)
    }

    /** The selection screen opens on the pressed picture, centred in the window. */
    private fun awaitSelection(position: Int) {
        TestMedia.waitUntil {
            top() is SelectionViewFragment && (list().findViewHolderForAdapterPosition(position) as ListViewHolder?)?.getMediaItem() != null
        }
        // Lets the enter transition finish before the centre is measured.
        TestMedia.idle(600)
        val picture = holder(position).itemView
        // The pressed picture's horizontal centre must be within 2 px of the window's.
        assertEquals(activity.window.decorView.width / 2f, (picture.left + picture.right) / 2f, 2f)
    }

    private fun grid(count: Int) = TestMedia.waitUntil { top() is PicturesFragment<*, *> && list().adapter?.itemCount == count }

    /**
     * Counts the image rows in the provider directly, without going through the grid.
     */
    private fun rows(): Int = activity.contentResolver.query(TestMedia.imagesUri, null, null, null, null)!!.use { it.count }

    @Test
    fun longPressInTheGridSelectsThatPictureAndTapsAndSelectAllMoveTheChecks() {
        launch(4)
        longPressCell(2)

        assertTrue(checked(2))
        assertEquals("1", count())
        assertTrue(find<View>(R.id.delete_button).isEnabled)

        holder(2).itemView.performClick()
        assertFalse(checked(2))
        assertEquals("0", count())
        assertFalse(find<View>(R.id.delete_button).isEnabled)
        // Re-checks the cell, so select-all below starts from one selected picture out of four.
        holder(2).itemView.performClick()

        click(R.id.select_all_layout)
        assertEquals("4", count())
        assertTrue(find<AppCompatCheckBox>(R.id.select_all_checkbox).isChecked)
        assertTrue(checked(2))

        // A second select-all with everything checked clears the whole selection.
        click(R.id.select_all_layout)
        assertEquals("0", count())
        assertFalse(checked(2))
    }

    @Test
    fun backWhileTheSelectionOpensReturnsToTheGrid() {
        launch(3)
        TestMedia.waitUntil { (list().findViewHolderForAdapterPosition(0) as ListViewHolder?)?.getMediaItem() != null }
        holder(0).itemView.performLongClick()
        // Task by task: one idle would run the whole enter transition
        val looper = shadowOf(Looper.getMainLooper())
        // Stops once the selection fragment is on top and at least STARTED, which is before its
        // transition has run out.
        while (top() !is SelectionViewFragment || !top()!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // A zero next-task time means nothing is queued yet, so a short sleep gives background
            // work time to post.
            if (looper.nextScheduledTaskTime.isZero) Thread.sleep(10) else looper.runOneTask()
        }
        // Back arrives while the selection screen is still entering, and the grid must still come
        // back with its three cells.
        activity.onBackPressed()
        grid(3)
        TestMedia.idle(600)
        assertTrue(top() is PicturesFragment<*, *>)
    }

    @Test
    fun deleteOfTwoPicturesShowsProgressRemovesRowsAndFilesAndTheGridFollows() {
        val files = launch(4)
        longPressCell(1)
        holder(2).itemView.performClick()
        assertEquals("2", count())

        find<View>(R.id.delete_button).performClick()
        // Read right after the click, so the progress dialog must be up before any deletion
        // finishes.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ProgressDialog && dialog.isShowing)
        grid(2)

        assertEquals(2, rows())
        // Positions 1 and 2 were selected, which are files 1 and 2 in the reversed list.
        assertEquals(listOf(true, false, false, true), files.map { it.exists() })
        assertEquals(listOf(files[0].path, files[3].path), (0..1).map { holder(it).getMediaItem()!!.path })
        TestMedia.idle(600)
        // The dialog closes only after the grid has already shown the remaining two.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun deleteOfOnePictureShowsNoProgress() {
        val files = launch(3)
        longPressCell(0)

        click(R.id.delete_button)
        // With one picture selected, no dialog at all is shown.
        assertNull(ShadowDialog.getLatestDialog())
        grid(2)
        assertEquals(2, rows())
        assertFalse(files[0].exists())
    }

    @Test
    fun longPressInTheViewerSelectsThatPicture() {
        launch(3)
        TestMedia.waitUntil { (list().findViewHolderForAdapterPosition(1) as ListViewHolder?)?.getMediaItem() != null }
        holder(1).itemView.performClick()
        // Re-read on every call, because the viewer's page holder can be rebound while it loads.
        val photo = { (top() as? ViewerFragment)?.getContentViewHolder(1)?.itemView?.findViewById<PhotoView>(R.id.image_view) }
        // PhotoView turns ready when it is drawn
        TestMedia.waitUntil {
            photo()?.takeIf { it.width > 0 }?.apply { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }?.isReady == true
        }
        val now = SystemClock.uptimeMillis()
        // Only a down event is sent, with no up; the idle that follows has to turn the held touch
        // into a long press on picture 1.
        photo()!!.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        TestMedia.idle(800)
        awaitSelection(1)

        assertTrue(checked(1))
        assertEquals("1", count())
    }

    @Test
    fun aDataChangeKeepsTheSelectedPicturesThatRemainAndAnEmptyListClosesTheScreen() {
        val files = launch(4)
        longPressCell(1)
        holder(2).itemView.performClick()
        val selection = top() as SelectionViewFragment

        // new.jpg enters at the top and files[2], which was selected at position 2, is removed;
        // files[1] stays selected and moves from position 1 to 2, so the count is 1 and only
        // position 2 is selected.
        TestMedia.insert(File(folder.root, "new.jpg").also { files[0].copyTo(it) }, 1_700_000_000L)
        activity.contentResolver.delete(TestMedia.imagesUri, "_data=?", arrayOf(files[2].path))
        TestMedia.waitUntil { list().adapter?.itemCount == 4 && count() == "1" }
        assertEquals(listOf(false, false, true, false), (0..3).map { selection.isSelected(it) })

        // Deleting every row empties the list, and the screen has to close back to the grid.
        activity.contentResolver.delete(TestMedia.imagesUri, null, null)
        TestMedia.waitUntil { top() is PicturesFragment<*, *> }
    }
}

/**
 * The selection's count rules: select-all stops at the pick limit with one warning, and a further
 * select is refused.
 */
@RunWith(RobolectricTestRunner::class)
class SelectionManagerTest {
    @Test
    fun selectAllStopsAtTheMaxAndAFurtherSelectIsRefused() {
        val toasts = ArrayList<SelectableChecker.SelectableType>()
        val before = ArrayList<Int>()
        val manager = SelectionManager(object : SelectableChecker {
            override fun isItemSelectable(mediaId: Long) = true
            override fun showErrorToast(type: SelectableChecker.SelectableType) { toasts.add(type) }
            override fun updateToolbar(previousCount: Int) { before.add(previousCount) }
        })
        manager.startSelect(3)

        manager.selectAll(listOf(10L, 11L, 12L, 13L, 14L), null)
        manager.select(4, 14L)

        assertEquals(listOf(10L, 11L, 12L), manager.getSelectedMediaIds())
        assertEquals(listOf(0, 1, 2), manager.getSelectedViewPosition())
        assertEquals(List(2) { SelectableChecker.SelectableType.MAX_LIMIT_REACHED }, toasts)
        assertEquals(listOf(0), before)
    }
}
