/*
 * Checks how files from the phone are received. Manual sends land in the manual folder, and auto
 * sync lands in the auto-sync folder trimmed to the phone's sync limit. Each batch is indexed in
 * MediaStore and counted in a notification, and refusals carry a reason. Both folders are emptied
 * before each test. refusal reads the reason from the phone's last transfer_stop response, and
 * indexed reads back file names under a folder from the media provider in _id order.
 */
package com.samsung.android.gallery.watch.satransfer

import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.provider.MediaStore
import com.samsung.android.gallery.watch.satransfer.receiver.ReceiverConst
import host.media.MediaStoreProvider
import host.wearable.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

class ReceiveFromPhoneTest : TransferTestBase() {
    private val manual = File(ReceiverConst.PICTURES_PHONE_MANUAL_DIR)
    private val autoSync = File(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR)
    /**
     * lazy, so the shadow is looked up only when a test first uses it, after app is available.
     */
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    @Before
    fun emptyFolders() {
        manual.deleteRecursively()
        autoSync.deleteRecursively()
    }

    private fun refusal() = Phone.last["/w_gallery/response/transfer_stop"]?.getString("reason")

    private fun indexed(folder: File): List<String> {
        val paths = ArrayList<String>()
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_data"),
                "_data LIKE ?", arrayOf("${folder.path}/%"), "_id")!!.use {
            while (it.moveToNext()) paths.add(File(it.getString(0)).name)
        }
        return paths
    }

    @Test
    fun manualTransferLandsInPhoneManualTheGridAndANotification() {
        picture(File(Phone.dir, "a.jpg"), 1)
        picture(File(Phone.dir, "b.jpg"), 2)

        Phone.sendToWatch("a.jpg", "b.jpg")
        waitFor { notifications.allNotifications.isNotEmpty() }

        for (name in listOf("a.jpg", "b.jpg")) {
            // Received files must be byte-for-byte copies of the phone's files.
            assertArrayEquals(File(Phone.dir, name).readBytes(), File(manual, name).readBytes())
        }
        assertEquals(listOf("a.jpg", "b.jpg"), indexed(manual))
        assertEquals("2 images received",
                notifications.allNotifications[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun autoTransferLandsInPhoneAutoSyncTrimmedToTheSyncLimit() {
        // Two older auto-synced files are already indexed. The phone offers old1.jpg again along
        // with new.jpg.
        val old1 = picture(File(autoSync, "old1.jpg"), 3)
        val old2 = picture(File(autoSync, "old2.jpg"), 4)
        MediaStoreProvider.insertImage(app, old1)
        MediaStoreProvider.insertImage(app, old2)
        picture(File(Phone.dir, "old1.jpg"), 3)
        picture(File(Phone.dir, "new.jpg"), 5)
        // With a limit of 2, the accept list names only new.jpg, old1 is removed, and old2 and new
        // stay. The notification therefore counts a single image.
        Phone.syncLimit = 2

        Phone.syncToWatch()
        waitFor { notifications.allNotifications.isNotEmpty() && !old1.exists() }

        assertArrayEquals(arrayOf(File(Phone.dir, "new.jpg").path),
                Phone.last["/w_gallery/response/auto_transfer_start"]!!.getStringArray("list-accept"))
        assertArrayEquals(File(Phone.dir, "new.jpg").readBytes(), File(autoSync, "new.jpg").readBytes())
        assertEquals(listOf("old2.jpg", "new.jpg"), indexed(autoSync))
        assertEquals("1 image received",
                notifications.allNotifications[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun watchRefusesWithItsReason() {
        picture(File(Phone.dir, "a.jpg"))
        // Battery at 10 is refused as low-battery. With the battery fine but only 1000 bytes free,
        // auto sync is refused as low-storage and a manual send as no-space, and nothing is
        // written.
        setBattery(10)
        Phone.syncToWatch()
        waitFor { refusal() == "low-battery" }

        setBattery(80)
        setFreeStorage(1000)
        Phone.syncToWatch()
        waitFor { refusal() == "low-storage" }

        Phone.sendToWatch("a.jpg")
        waitFor { refusal() == "no-space" }
        assertFalse(File(autoSync, "a.jpg").exists() || File(manual, "a.jpg").exists())
    }

    @Test
    fun storageNotReadyRefusesTheFile() {
        picture(File(Phone.dir, "a.jpg"))
        // An unknown external storage state also refuses the file as no-space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)

        Phone.sendToWatch("a.jpg")
        waitFor { refusal() == "no-space" }
        assertFalse(File(manual, "a.jpg").exists())
    }

    @Test
    fun manualFilesLeaveTheAutoFolderAlone() {
        val old = picture(File(autoSync, "old.jpg"))
        MediaStoreProvider.insertImage(app, old)
        // Sends 201 manual files; the auto-sync file must still exist afterwards. The 200 ms wait
        // after the notification gives any late cleanup time to run.
        val names = Array(201) { "m$it.jpg" }
        names.forEach { picture(File(Phone.dir, it)) }

        Phone.sendToWatch(*names)
        waitFor { notifications.allNotifications.isNotEmpty() }
        Thread.sleep(200)
        assertTrue(old.exists())
    }

    @Test
    fun fileNameWithASeparatorIsNotReceived() {
        // A name containing a backslash gets a file_name response, and nothing is written to the
        // manual folder.
        picture(File(Phone.dir, "x\\y.jpg"))

        Phone.sendToWatch("x\\y.jpg")
        waitFor { Phone.received.contains("/w_gallery/response/file_name") }
        Thread.sleep(200)
        waitFor { true }

        assertTrue(manual.list().isNullOrEmpty())
    }
}
