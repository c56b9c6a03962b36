/*
 * Checks when the watch asks the phone for auto sync, and what happens to a send when the
 * connection drops. It uses TransferTestBase's app, storage, battery helpers and waitFor, plus the
 * Phone object, whose received and last record what reached it. The last sync time is kept in
 * GalleryPreference. runJob starts JobScheduleService directly, and a retry is read back as the
 * minimum latency of pending job 1 in JobScheduler.
 */
package com.samsung.android.gallery.watch.satransfer

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import com.samsung.android.gallery.support.preference.GalleryPreference
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst
import com.samsung.android.gallery.watch.satransfer.service.JobScheduleService
import host.wearable.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class AutoSyncTest : TransferTestBase() {
    private val request = "/w_gallery/request/auto_sync"

    private fun lastSyncHoursAgo(hours: Int) =
            GalleryPreference.getInstance()!!.saveState("autoSyncPrevSyncTime", System.currentTimeMillis() - hours * 3_600_000L)

    private fun runJob() {
        Robolectric.buildService(JobScheduleService::class.java).create().get().onStartJob(null)
        waitFor { true }
    }

    private fun pendingMinLatency() = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1)!!.minLatencyMillis

    private fun plugIn(plug: Int) {
        // A sticky battery broadcast reports charging at level 80 with the given plug type,
        // followed by POWER_CONNECTED sent to this package.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plug)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.packageName))
        waitFor { true }
    }

    @Test
    fun jobRunRequestsAutoSyncSixHoursAfterTheLast() {
        lastSyncHoursAgo(7)
        runJob()
        assertTrue(Phone.received.contains(request))
    }

    @Test
    fun noRequestWithinSixHours() {
        lastSyncHoursAgo(1)
        runJob()
        assertFalse(Phone.received.contains(request))
    }

    @Test
    fun lowBatteryWhileChargingRetriesInFifteenMinutes() {
        lastSyncHoursAgo(7)
        // Battery at 10 while charging means no request now and a retry after 15 × 60,000 =
        // 900,000 ms.
        setBattery(10)
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIsCharging(true)
        runJob()
        assertFalse(Phone.received.contains(request))
        assertEquals(15 * 60_000L, pendingMinLatency())
    }

    @Test
    fun powerSavingRetriesInTwoHours() {
        lastSyncHoursAgo(7)
        // Power saving means no request now and a retry after 2 × 3,600,000 = 7,200,000 ms.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        runJob()
        assertFalse(Phone.received.contains(request))
        assertEquals(2 * 3_600_000L, pendingMinLatency())
    }

    @Test
    fun acChargerPluggedInRequestsAutoSync() {
        lastSyncHoursAgo(7)
        // Charging over USB does not trigger a request; only plugging into AC does.
        plugIn(BatteryManager.BATTERY_PLUGGED_USB)
        assertFalse(Phone.received.contains(request))
        plugIn(BatteryManager.BATTERY_PLUGGED_AC)
        assertTrue(Phone.received.contains(request))
    }

    @Test
    fun capabilityLostCancelsASend() {
        val file = picture(File(storage, "DCIM/Camera/a.jpg"))
        // The phone already holds a file with the same name as the one being sent.
        picture(File(Phone.dir, "a.jpg"), 9)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileSenderSession.start(activity, listOf(MediaItem(file.path, 1, MediaType.Image, 0, 0, file.length(), 8, 8, "a.jpg")))
        waitFor { Phone.last.containsKey("/w_gallery/sender/transfer_start") }

        // Dropping the connection mid-send returns the session to IDLE, and the phone receives
        // transfer_stop.
        Phone.setConnected(false)
        waitFor { FileSenderSession.state == SenderConst.State.IDLE }
        assertTrue(Phone.received.contains("/w_gallery/sender/transfer_stop"))
    }
}
