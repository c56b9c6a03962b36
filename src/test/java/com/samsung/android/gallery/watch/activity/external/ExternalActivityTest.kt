/*
 * Drives GalleryWatchExternalActivity with intents as another app would send them: to view
 * pictures, to pick one and crop it, and to pick several. Each test gets a fresh fixture from
 * TestMedia.setUp() and inserts real 800x600 JPEGs of solid colours. It then starts the activity
 * through Robolectric and waits with TestMedia.waitUntil for the expected top fragment. Pictures
 * are told apart by drawing a PhotoView and classifying its centre pixel, so the checks cover what
 * is drawn and not only which item is bound. Results are read from the shadow activity's result
 * code and intent once the activity finishes.
 */
package com.samsung.android.gallery.watch.activity.external

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.cropper.CropImageFragment
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.photoview.PhotoView
import com.samsung.android.gallery.watch.selection2.SelectionViewFragment
import com.samsung.android.gallery.watch.viewer.container.ViewerFragment
import com.samsung.android.gallery.watch.viewer.image.ImageViewerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * J12-J14: another app starts the external activity to view pictures, to pick one and crop it,
 * or to pick several.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExternalActivityTest {
    /**
     * The action string the external activity answers for picking, with or without a crop.
     */
    private val pickCrop = "com.samsung.android.gallery.watch.SEC_PICK_CROP"
    /**
     * Runs once per test instance, so each test gets its permission, provider and cache set up
     * anew.
     */
    private val app = TestMedia.setUp()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(*RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP)
    }

    /** Pictures of the given colours, newest first in the grid. */
    private fun pictures(vararg colors: Int): List<Uri> {
        // A dateAdded of 1000 - i makes the first colour the newest, so the grid shows the colours
        // in argument order, and the returned Uris keep that same order.
        return colors.mapIndexed { i, color ->
            val file = File(app.filesDir, "p$i.jpg")
            val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            TestMedia.insert(file, 1000L - i)
        }
    }

    private fun start(intent: Intent): GalleryWatchExternalActivity {
        // setup() brings the activity to resumed and visible before the test goes on.
        return Robolectric.buildActivity(GalleryWatchExternalActivity::class.java, intent).setup().get()
    }

    /**
     * The fragment in the content container is the one on top.
     */
    private fun top(activity: Activity) = (activity as GalleryWatchExternalActivity).supportFragmentManager.findFragmentById(R.id.content)

    private fun cell(activity: Activity, position: Int): ListViewHolder {
        var cell: ListViewHolder? = null
        // The lambda stores each lookup in the captured var, so the method returns the last holder
        // found once it is bound to a media item.
        TestMedia.waitUntil {
            val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)
            cell = list?.findViewHolderForAdapterPosition(position) as ListViewHolder?
            // A picture beside the centred one may be off screen; the user would swipe to it.
            if (cell == null) list?.scrollToPosition(position)
            // A holder whose media item is not bound yet keeps the wait going.
            cell?.getMediaItem() != null
        }
        return cell!!
    }

    private fun centerColor(view: PhotoView): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixel = bitmap.getPixel(view.width / 2, view.height / 2)
        // Red above 128 reads as RED, otherwise green above 128 reads as GREEN, and anything else
        // reads as BLUE. So (200, 30, 30) is RED, and an unfilled black view is BLUE, which is why
        // callers also check width and isReady.
        return if (Color.red(pixel) > 128) Color.RED else if (Color.green(pixel) > 128) Color.GREEN else Color.BLUE
    }

    private fun pickAndCrop(output: Uri?): GalleryWatchExternalActivity {
        pictures(Color.RED)
        // EXTRA_OUTPUT is added only when an output Uri is given.
        val activity = start(Intent(pickCrop).apply { output?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) } })
        // In pick mode, a single click opens the crop screen for that picture.
        cell(activity, 0).itemView.performClick()
        TestMedia.waitUntil {
            val view = activity.findViewById<PhotoView>(R.id.image_view)
            // Waits for a laid-out, ready PhotoView that actually shows the red picture, so done
            // is pressed only on a loaded image.
            top(activity) is CropImageFragment && view != null && view.width > 0 && centerColor(view) == Color.RED && view.isReady
        }
        activity.findViewById<android.view.View>(R.id.button_done)!!.performClick()
        // waitUntil keeps the looper moving until the crop result is set and the activity
        // finishes.
        TestMedia.waitUntil { activity.isFinishing }
        return activity
    }

    @Test
    fun viewShowsTheGivenPicturesAndSwipesBetweenThem() {
        val uris = pictures(Color.RED, Color.GREEN)
        // The data Uri names the picture to show first, and the uriListData extra gives the whole
        // list to swipe through.
        val activity = start(Intent(Intent.ACTION_VIEW).setDataAndType(uris[0], "image/jpeg")
                .putParcelableArrayListExtra("uriListData", ArrayList(uris)))
        TestMedia.waitUntil { top(activity) is ViewerFragment }
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)!!
        assertEquals(2, pager.adapter!!.itemCount)
        for ((position, color) in listOf(Color.RED, Color.GREEN).withIndex()) {
            pager.currentItem = position
            TestMedia.waitUntil {
                // The cast is nullable because the page's holder is absent until the pager creates
                // it.
                val page = (top(activity) as ViewerFragment).getContentViewHolder(position) as ImageViewerHolder<*, *, *>?
                page != null && page.mPhotoView.isReady && page.mPhotoView.width > 0 && centerColor(page.mPhotoView) == color
            }
        }
    }

    @Test
    fun viewOfAMissingPictureSaysSoAndFinishes() {
        pictures(Color.RED)
        // Row 99 was never inserted; only one picture exists.
        val activity = start(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/images/media/99"), "image/jpeg"))
        TestMedia.waitUntil { activity.isFinishing }
        assertEquals("Unsupported file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickAndCropWritesTheCroppedPictureToTheCallersFile() {
        val out = File(app.filesDir, "crop.jpg")
        val activity = pickAndCrop(Uri.fromFile(out))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Uri.fromFile(out), shadowOf(activity).resultIntent.data)
        val options = BitmapFactory.Options()
        val bitmap = BitmapFactory.decodeFile(out.path, options)
        assertEquals("image/jpeg", options.outMimeType)
        // 600x600 matches the shorter side of the 800x600 picture, and the centre pixel at (300,
        // 300) must still be strongly red.
        assertEquals(600, bitmap.width)
        assertEquals(600, bitmap.height)
        assertTrue(Color.red(bitmap.getPixel(300, 300)) > 200)
    }

    @Test
    fun pickAndCropWithoutOutputIsCanceledWithSaveError() {
        // Without EXTRA_OUTPUT the crop has nowhere to write its result.
        val activity = pickAndCrop(null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(app.getString(R.string.save_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun multiPickReturnsTheSelectedPicturesUpToTheLimit() {
        val uris = pictures(Color.RED, Color.GREEN, Color.BLUE)
        // pick-max-item caps the selection at 2.
        val activity = start(Intent(pickCrop).putExtra("pick-max-item", 2))
        // A long press enters selection mode, and the final assertions show it also selects
        // position 0.
        cell(activity, 0).itemView.performLongClick()
        TestMedia.waitUntil { top(activity) is SelectionViewFragment }
        cell(activity, 1).itemView.performClick()
        // This third selection goes past the limit of 2, so only positions 0 and 1 end up
        // selected.
        cell(activity, 2).itemView.performClick()
        TestMedia.waitUntil { activity.findViewById<android.view.View>(R.id.button_done)?.isShown == true }
        activity.findViewById<android.view.View>(R.id.button_done)!!.performClick()
        TestMedia.waitUntil { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, result.action)
        // uris[0] and uris[1] are the first two inserted, which are also the newest and sit at
        // positions 0 and 1.
        assertEquals(uris.take(2), result.getParcelableArrayListExtra<Uri>("selectedItems"))
        assertEquals(2, result.getIntExtra("selectedCount", 0))
    }
}
