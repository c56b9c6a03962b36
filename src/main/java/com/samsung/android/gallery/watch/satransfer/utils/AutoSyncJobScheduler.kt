/*
 * Schedules the periodic auto-sync job and decides when the watch may ask for a sync. scheduleJob
 * turns a sync state and the time since the saved previous sync into one of five latency windows.
 * setScheduleTimeForState writes that window into the shared minLatency and maxLatency fields, and
 * schedule reads them straight after to place job 1 for JobScheduleService. requestSyncIfAllowed
 * checks battery, power saving, storage and elapsed time, then either sends the auto-sync request
 * or reschedules a retry.
 */
package com.samsung.android.gallery.watch.satransfer.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import com.samsung.android.gallery.support.preference.GalleryPreference
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.DeviceInfo
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.service.JobScheduleService

object AutoSyncJobScheduler {

    private const val TAG = "AutoSyncJobScheduler"

    // Schedule time in millis
    private var minLatency: Long = 0
    /**
     * Written only by setScheduleTimeForState and read by schedule; a window number outside 1..5
     * leaves the previous values in place.
     */
    private var maxLatency: Long = 0

    // Sync states 1..5 select the latency window set in setScheduleTimeForState
    fun scheduleJob(state: Int) {
        val context = AppResources.getContext() ?: return

        val syncTimeDiff = getSyncTimeDiff()

        // Inputs outside 1 to 4 schedule nothing, and window 5 is reached only through state 1.
        when (state) {
            1 -> {
                // A negative difference means the clock now reads earlier than the saved sync
                // time; window 1 restarts the six hours and saves the time again.
                if (syncTimeDiff < 0) {
                    scheduleJobForState(context, 1)
                } else if (syncTimeDiff > 21_600_000) {
                    // More than six hours since the last saved sync: with power saving on, window
                    // 2 waits two hours; otherwise window 4 runs within 5 to 15 minutes.
                    if (DeviceInfo.checkPowerSaving(context))
                        scheduleJobForState(context, 2)  // if power saving on
                    else scheduleJobForState(context, 4)
                } else {
                    // Zero to exactly six hours elapsed: window 5 waits only for what is left of
                    // the six hours.
                    scheduleJobForState(context, 5)
                }
            }
            2 -> scheduleJobForState(context, 1)
            3 -> scheduleJobForState(context, 3)
            4 -> scheduleJobForState(context, 2)
        }
    }

    private fun setScheduleTimeForState(state: Int) {
        when (state) {
            1 -> {
                minLatency = 21_600_000L // 6 hrs
                maxLatency = 22_500_000L // 15 mins after 6 hrs
                // Only window 1 saves the current time as the previous sync time, so
                // getSyncTimeDiff counts from zero after it.
                GalleryPreference.getInstance()!!.saveState("autoSyncPrevSyncTime",
                        System.currentTimeMillis())
            }
            2 -> {
                minLatency = 7_200_000L // 2 hrs
                maxLatency = 8_100_000L // 15 mins after 2 hrs
            }
            3 -> {
                minLatency = 15 * 60 * 1000L // 15 mins
                maxLatency = 30 * 60 * 1000L // 30 mins
            }
            4 -> {
                minLatency = 5 * 60 * 1000L // 5 mins
                maxLatency = 15 * 60 * 1000L // 15 mins
            }
            5 -> {
                // Recomputed rather than passed in, so slightly more time may have elapsed than
                // scheduleJob measured.
                val diff = getSyncTimeDiff()
                if (diff > 21_600_000) {
                    minLatency = 5 * 60 * 1000L // 5 mins
                    maxLatency = 15 * 60 * 1000L // 15 mins
                } else {
                    // Example: diff 7,200,000 (2 h) gives 14,400,000 to 15,300,000; diff exactly
                    // 21,600,000 gives 0 to 900,000.
                    minLatency = 21_600_000 - diff   // rest of 6 hrs
                    maxLatency = 22_500_000 - diff   // rest of 6 hrs plus 15 mins
                }
            }
        }
    }

    private fun scheduleJobForState(context: Context, state: Int) {
        setScheduleTimeForState(state)
        schedule(context, state)
    }

    private fun schedule(context: Context, state: Int) {
        Log.i(TAG, "schedule minLatency / maxLatency = $minLatency / $maxLatency")
        val jobScheduler: JobScheduler
        val componentName = ComponentName(context, JobScheduleService::class.java)
        val builder = JobInfo.Builder(1, componentName)
        builder.setMinimumLatency(minLatency)
        builder.setOverrideDeadline(maxLatency)
        jobScheduler = context.getSystemService(JobScheduler::class.java)!!
        // cancelAll removes every job this app has scheduled, so only the job built here stays
        // pending.
        jobScheduler.cancelAll()
        val resultCode = jobScheduler.schedule(builder.build())
        if (resultCode == JobScheduler.RESULT_FAILURE) {
            Log.i(TAG, "Job successfully not placed")
        } else {
            Log.i(TAG, "Job successfully placed for Sync State : $state")
        }
    }

    /**
     * Throws on a null context; looks up job id 1, the id schedule always uses.
     */
    fun isPendingJobExist(context: Context?) =
            (context!!.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1) != null

    fun getSyncTimeDiff(): Long {
        val locTime = System.currentTimeMillis()
        // With no saved time the default is now, so the result is 0; it turns negative if the
        // clock is set back past the saved time.
        val prevSyncTime = GalleryPreference.getInstance()!!
                .loadLong("autoSyncPrevSyncTime", locTime)
        return locTime - prevSyncTime
    }

    /**
     * True from exactly 21,600,000 ms on, one millisecond before scheduleJob's more-than-six-hours
     * branch applies.
     */
    private fun isMinTimeComplete() = getSyncTimeDiff() >= 21_600_000

    fun requestSyncIfAllowed() {
        val triggerAllowed = isTriggerAllowed()
        Log.i(TAG, "checkForSyncConditions: called, SyncAllowed :$triggerAllowed")
        if (triggerAllowed) {
            sendTriggerSyncMsg()
        }
    }

    /**
     * Checks run in order and two refusals reschedule the job as a side effect; a null context
     * skips every check and allows the trigger.
     */
    private fun isTriggerAllowed(): Boolean {
        val context = AppResources.getContext()

        if (context != null) {
            when {
                // if battery is low while charging, schedule a retry
                DeviceInfo.checkBatteryCharging(context) && DeviceInfo.checkLowBattery(context) -> {
                    scheduleJob(3)
                    return false
                }
                !isMinTimeComplete() -> return false
                else -> { // if min time completed
                    when {
                        DeviceInfo.checkPowerSaving(context) -> {
                            // State 4 selects window 2, a retry two hours to two hours fifteen
                            // later.
                            scheduleJob(4)
                            return false
                        }
                        // Low storage, or low battery while not charging, refuses without
                        // rescheduling.
                        DeviceInfo.checkLowStorage() -> return false
                        DeviceInfo.checkLowBattery(context) -> return false
                    }
                }
            }
        }
        return true
    }

    private fun sendTriggerSyncMsg() {
        SenderMessage.sendMsgAutoSyncRequest(AppResources.getContext())
    }
}
