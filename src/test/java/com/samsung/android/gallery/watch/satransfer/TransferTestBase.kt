/*
 * Shared Robolectric base for the transfer tests. Before each test, connectPhone grants the launch
 * permissions, registers the media provider, resets Phone into a folder under the app's files, and
 * sets Bluetooth, battery, free storage and the connection. After each test, endTransfers waits
 * for FileSenderSession to be IDLE. waitFor is the one way tests move time forward: it idles the
 * main looper between real sleeps while other threads keep working. picture and shows build inputs
 * and search the view tree.
 */
package com.samsung.android.gallery.watch.satransfer

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import host.media.MediaStoreProvider
import host.media.ShadowMediaScanner
import host.wearable.Phone
import host.wearable.ShadowWearable
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst
import java.io.File

/** The watch app with the stand-in phone connected, Bluetooth on, a charged battery and free storage. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWearable::class, ShadowMediaScanner::class],
        instrumentedPackages = ["com.google.android.gms.wearable.Wearable"])
abstract class TransferTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val storage: File = Environment.getExternalStorageDirectory()

    @Before
    fun connectPhone() {
        // Grants every permission in the launch group, so the app starts without a permission
        // prompt.
        shadowOf(app).grantPermissions(*RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP)
        MediaStoreProvider.register()
        // The reset comes before setConnected, so the connection applies to the freshly reset
        // Phone.
        Phone.reset(app, File(app.filesDir, "phone"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        setBattery(80)
        // 1 shl 30 bytes is 1 GiB.
        setFreeStorage(1L shl 30)
        Phone.setConnected(true)
        // One idle runs the work that the connection and broadcasts queued on the main looper
        // before the test begins.
        waitFor { true }
    }

    @After
    fun endTransfers() {
        // Holds the test open until any session it started ends, so no send runs on into the next
        // test.
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }
    }

    protected fun setBattery(percent: Int) {
        val manager = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)
    }

    protected fun setFreeStorage(bytes: Long) {
        // Converts bytes to 4096-byte blocks and passes that number as the total, free and
        // available counts: 1 GiB gives 262144 of each.
        ShadowStatFs.registerStats("/", (bytes / 4096).toInt(), (bytes / 4096).toInt(), (bytes / 4096).toInt())
    }

    /** A picture file whose bytes tell it apart by seed. */
    protected fun picture(path: File, seed: Int = 1): File {
        path.parentFile!!.mkdirs()
        // Byte i is (i * seed) truncated to a byte; for seed 3, index 100 gives 300, stored as 44.
        path.writeBytes(ByteArray(1000) { (it * seed).toByte() })
        return path
    }

    /** Runs the main looper while the watch's background work and the phone go on, until done. */
    protected fun waitFor(done: () -> Boolean) {
        // The deadline is in real time, and done is checked after every idle, so it is checked at
        // least once even past the deadline.
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
        // Thrown as an AssertionError, so a timeout fails the test like any failed assertion.
        throw AssertionError("timed out")
    }

    protected fun shows(activity: Activity, text: String): Boolean = shows(activity.window.decorView, text)

    /**
     * Depth-first search for a TextView whose text matches exactly; visibility isn't checked, so a
     * hidden view also counts.
     */
    private fun shows(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })
}
