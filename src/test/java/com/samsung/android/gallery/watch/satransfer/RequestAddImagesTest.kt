/*
 * Drives the empty gallery's add view and checks both outcomes of its request to the phone. With
 * the phone answering, the watch shows the check-your-phone text and no Bluetooth dialog follows.
 * With the phone silent, the Bluetooth dialog appears once enough main-looper time has passed.
 * tapAddView returns only after Phone has received the open-page message, so both tests start from
 * a request already sent.
 */
package com.samsung.android.gallery.watch.satransfer

import android.view.View
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.StartGallery
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity
import com.samsung.android.gallery.watch.dialog.BluetoothDialog
import host.wearable.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The empty grid's add view asks the phone to open its page for adding pictures. */
class RequestAddImagesTest : TransferTestBase() {
    private fun tapAddView(): GalleryWatchActivity {
        val activity = StartGallery.launch(true).get()
        waitFor { activity.findViewById<View>(R.id.add_item_clickable_layout)?.isShown == true }
        activity.findViewById<View>(R.id.add_item_clickable_layout)!!.performClick()
        waitFor { Phone.received.contains("/w_gallery/sender/open_add_images_page") }
        return activity
    }

    @Test
    fun phoneAnswersCheckYourPhone() {
        val activity = tapAddView()
        waitFor { shows(activity, activity.getString(R.string.check_your_phone)) }
        // Ten more seconds of main-looper time show that no Bluetooth dialog arrives after an
        // answer either.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getLatestDialog() !is BluetoothDialog)
    }

    @Test
    fun noAnswerInFiveSecondsShowsTheBluetoothDialog() {
        Phone.answering = false
        tapAddView()
        // Ten one-second idles step the main looper through its delayed work, and each short real
        // sleep first lets other threads run.
        for (second in 1..10) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        assertTrue(ShadowDialog.getLatestDialog() is BluetoothDialog)
    }
}
