/*
 * Handles a scheduled job by asking AutoSyncJobScheduler for a sync when allowed, then ending the
 * job at once.
 */
package com.samsung.android.gallery.watch.satransfer.service

import android.app.job.JobParameters
import android.app.job.JobService

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.utils.AutoSyncJobScheduler

class JobScheduleService : JobService() {
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStopJob: called")
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStartJob: called")
        AutoSyncJobScheduler.requestSyncIfAllowed()
        // Calling jobFinished with false and then returning false ends the job now, with no retry.
        jobFinished(params, false)
        return false
    }

    companion object {
        private const val TAG = "JobScheduleService"
    }
}
