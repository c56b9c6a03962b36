/*
 * Starts sends to the phone through FileSenderSession and checks what the phone ends up with and
 * what the watch shows. Each test either drives the grid's selection and copy button or calls send
 * directly. It then waits until the session's state is back to IDLE, which is also the condition
 * TransferTestBase waits for after every test. Files already placed in Phone.dir make the session
 * raise ReplaceDialog. The tests answer that dialog, cancel, turn Bluetooth off, or set the
 * phone's space and permission so that it refuses.
 */
package com.samsung.android.gallery.watch.satransfer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PermissionGroupInfo
import android.widget.Button
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.StartGallery
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity
import com.samsung.android.gallery.watch.dialog.BluetoothDialog
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.dialog.PhonePermissionDialog
import com.samsung.android.gallery.watch.dialog.ReplaceDialog
import com.samsung.android.gallery.watch.dialog.SendToPhoneDialog
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst
import host.wearable.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SendToPhoneTest : TransferTestBase() {
    /**
     * A bare set-up Activity that serves as the context for sends started without the gallery UI.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val camera = File(storage, "DCIM/Camera")

    private fun send(vararg names: String) {
        val items = names.mapIndexed { i, name ->
            val file = picture(File(camera, name), i + 3)
            MediaItem(file.path, i + 1L, MediaType.Image, 0, 0, file.length(), 8, 8, name)
        }
        // Items keep the argument order, so the phone meets the duplicates in that order.
        FileSenderSession.start(activity, items)
    }

    /**
     * Compares every byte of both copies, and readBytes throws when the phone has no copy, so
     * tests that expect no copy check exists() instead.
     */
    private fun sent(name: String) = File(camera, name).readBytes().contentEquals(File(Phone.dir, name).readBytes())

    private fun shows(text: Int) = shows(activity, activity.getString(text))

    private fun replaceDialog(): ReplaceDialog {
        waitFor { ShadowDialog.getLatestDialog() is ReplaceDialog }
        return ShadowDialog.getLatestDialog() as ReplaceDialog
    }

    /** Opens the gallery on two pictures, and selection mode by a long press on the first. */
    private fun selectionOfTwo(): GalleryWatchActivity {
        // Seeds 3 and 4 match what send would write, so the grid's a.jpg and b.jpg have distinct
        // bytes.
        StartGallery.addImages(listOf(picture(File(camera, "a.jpg"), 3), picture(File(camera, "b.jpg"), 4)))
        val gallery = StartGallery.launch(true).get()
        val grid = gallery.findViewById<GalleryListView>(R.id.my_recycler_view)!!
        waitFor { grid.findViewHolderForAdapterPosition(0) != null }
        // A long press on the first cell enters selection mode, and the copy button appears once
        // the selection screen is shown.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        waitFor { gallery.findViewById<View>(R.id.copy_button)?.isShown == true }
        return gallery
    }

    @Test
    fun twoPicturesSelectedInTheGridReachThePhoneByteForByte() {
        val gallery = selectionOfTwo()
        gallery.findViewById<View>(R.id.select_all_layout)!!.performClick()
        gallery.findViewById<View>(R.id.copy_button)!!.performClick()
        // IDLE marks the end of the session, whether it succeeded or was cancelled.
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        assertTrue(sent("a.jpg") && sent("b.jpg"))
        assertTrue(Phone.received.contains("/w_gallery/sender/transfer_done"))
        assertTrue(shows(gallery, gallery.getString(R.string.images_copied_to_phone)))
    }

    @Test
    fun notConnectedShowsTheBluetoothDialog() {
        val gallery = selectionOfTwo()
        // The link drops only after the selection screen is up, so the copy press is the first
        // thing that meets the disconnected phone.
        Phone.setConnected(false)
        gallery.findViewById<View>(R.id.select_all_layout)!!.performClick()
        gallery.findViewById<View>(R.id.copy_button)!!.performClick()
        // Runs one pass over the main looper, so the dialog can be shown before the assertions.
        waitFor { true }

        assertTrue(ShadowDialog.getLatestDialog() is BluetoothDialog)
        assertFalse(Phone.received.contains("/w_gallery/sender/transfer_start"))
    }

    @Test
    fun replaceWithApplyToAllSendsEveryDuplicate() {
        picture(File(Phone.dir, "a.jpg"), 50)
        picture(File(Phone.dir, "b.jpg"), 51)
        send("a.jpg", "b.jpg", "c.jpg")

        val dialog = replaceDialog()
        // The counter in the text starts at 1 for the first duplicate, a.jpg.
        assertEquals(activity.getString(R.string.replace_image_on_phone, 1),
                dialog.findViewById<TextView>(R.id.replace_text)!!.text.toString())
        // With apply-to-all checked, one accept answers b.jpg too, so no second dialog appears.
        dialog.findViewById<CheckBox>(R.id.apply_all_checkbox)!!.isChecked = true
        dialog.findViewById<View>(R.id.accept_button)!!.performClick()
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        assertTrue(sent("a.jpg") && sent("b.jpg") && sent("c.jpg"))
        assertTrue(shows(R.string.images_copied_to_phone))
    }

    @Test
    fun notReplacePrunesTheDuplicateAndWithApplyToAllTheRest() {
        picture(File(Phone.dir, "a.jpg"), 50)
        picture(File(Phone.dir, "b.jpg"), 51)
        picture(File(Phone.dir, "c.jpg"), 52)
        send("a.jpg", "b.jpg", "c.jpg", "d.jpg")

        val dialog = replaceDialog()
        dialog.findViewById<View>(R.id.reject_button)!!.performClick()
        // A plain reject moves the same dialog on to the second duplicate, whose text carries 2.
        waitFor { dialog.findViewById<TextView>(R.id.replace_text)!!.text.toString() ==
                activity.getString(R.string.replace_image_on_phone, 2) }
        dialog.findViewById<CheckBox>(R.id.apply_all_checkbox)!!.isChecked = true
        dialog.findViewById<View>(R.id.reject_button)!!.performClick()
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        // a, b and c are all pruned, so the count the phone receives is 1, for d.jpg only.
        assertEquals(1, Phone.last["/w_gallery/sender/transfer_count"]!!.getInt("numFileReceive"))
        assertTrue(sent("d.jpg"))
        // The phone still holds its seed-50 to seed-52 copies, so these comparisons are false
        // rather than throwing.
        assertFalse(sent("a.jpg") || sent("b.jpg") || sent("c.jpg"))
    }

    @Test
    fun notReplacingTheOnlyPictureCancels() {
        picture(File(Phone.dir, "a.jpg"), 50)
        send("a.jpg")

        replaceDialog().findViewById<View>(R.id.reject_button)!!.performClick()
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        // With nothing left to send, no count is ever sent to the phone.
        assertFalse(Phone.received.contains("/w_gallery/sender/transfer_count"))
        assertTrue(shows(R.string.canceled_adding_images))
    }

    @Test
    fun cancelDuringTheSendTellsThePhoneAndStops() {
        picture(File(Phone.dir, "a.jpg"), 50)
        // b.jpg comes first, but the test asserts the phone never gets it: the cancel below
        // arrives while the replace dialog is still waiting.
        send("b.jpg", "a.jpg")
        replaceDialog()

        // single() fails unless exactly one progress dialog was shown during the run.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<SendToPhoneDialog>().single()
        progress.findViewById<Button>(R.id.cancel_button)!!.performClick()
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        assertTrue(Phone.received.contains("/w_gallery/sender/transfer_stop"))
        assertFalse(File(Phone.dir, "b.jpg").exists())
        assertTrue(shows(R.string.canceled_adding_images))
    }

    @Test
    fun bluetoothTurnedOffCancels() {
        picture(File(Phone.dir, "a.jpg"), 50)
        send("a.jpg")
        replaceDialog()

        // The session has to react to this system broadcast while the replace dialog is still
        // open.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        assertTrue(Phone.received.contains("/w_gallery/sender/transfer_stop"))
    }

    @Test
    fun phoneWithoutSpaceRefuses() {
        // Phone reports too little free space, so the session ends without a file on the phone.
        Phone.freeSpace = 10
        send("a.jpg")
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }

        assertTrue(shows(R.string.not_enough_space))
        assertFalse(File(Phone.dir, "a.jpg").exists())
    }

    @Test
    fun phoneWithoutPermissionAsksToAllowIt() {
        // Adds a labelled storage permission group to the package manager, so a lookup of that
        // group finds it.
        shadowOf(activity.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            name = "android.permission-group.STORAGE"
            nonLocalizedLabel = "Storage"
        })
        Phone.permissionGranted = false
        send("a.jpg")
        waitFor { ShadowDialog.getLatestDialog() is PhonePermissionDialog }

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.allow_button)!!.performClick()
        // The allow button has to change Phone's permission flag before the check-your-phone text
        // is checked.
        waitFor { Phone.permissionGranted }
        assertTrue(shows(R.string.check_your_phone))
    }
}
