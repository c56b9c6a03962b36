/*
 * Posts a single app notification that opens GalleryWatchActivity when tapped. The
 * NotificationManager and channel are set up lazily on the first createNotification call, and each
 * call cancels the previous notification before posting a new one under the same ID 2, so at most
 * one is shown.
 */
package com.samsung.android.gallery.watch.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity

object NotificationUtil {
    private var mNotiMgr: NotificationManager? = null
    /**
     * Built once with the object but registered with the system only in init, where
     * createNotificationChannel runs.
     */
    private val channel = NotificationChannel("GalleryNotification",
            "GalleryNotification", NotificationManager.IMPORTANCE_DEFAULT)

    private fun init() {
        // The manager lookup and channel registration happen once; if no context was available the
        // manager stays null and the next call tries again.
        if (mNotiMgr == null) {
            Log.d("NotificationUtil", "init")
            mNotiMgr = AppResources.getContext()?.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager?
            mNotiMgr?.createNotificationChannel(channel)
        }
    }

    fun createNotification(message: String) {
        Log.d("NotificationUtil", "createNotification")
        init()
        removeNotification()
        val pendingIntent = createPendingIntent()
        val notificationBuilder = createNotificationBuilder(message, pendingIntent)
        NotificationManagerCompat.from(AppResources.getContext()!!).notify(2,
                notificationBuilder.build())
    }

    private fun createNotificationBuilder(content: String,
                                          pendingIntent: PendingIntent): NotificationCompat.Builder {
        Log.i("NotificationUtil", "createNotificationBuilder")
        // setAutoCancel removes the notification when tapped; the channel id ties it to the
        // channel registered in init.
        return NotificationCompat.Builder(AppResources.getContext()!!,
                channel.id)
                .setSmallIcon(R.drawable.gallery_icon)
                .setContentTitle(AppResources.getContext()?.getString(R.string.app_name))
                .setColor(Color.WHITE)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
    }

    private fun createPendingIntent(): PendingIntent {
        Log.i("NotificationUtil", "createNotificationBuilder")
        val intent = Intent(AppResources.getContext(), GalleryWatchActivity::class.java)
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 2 before creating
        // this one.
        return PendingIntent.getActivity(AppResources.getContext(), 2, intent,
                PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun removeNotification() {
        mNotiMgr?.cancel(2)
    }
}
