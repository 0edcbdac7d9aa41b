/*
 * Runs as a WorkManager job that posts one notification whose tap opens MainActivity and dismisses
 * it. The large icon is fetched over the network inside doWork, which WorkManager runs off the
 * main thread, so a slow or failing host delays or drops the icon but the job still reports
 * success. With a group id the notification joins that group, and a summary text adds a summary
 * notification posted just before it.
 */
package com.alvotec.bt

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.URL

/**
 * Posts one notification from its input data: title, text, iconUrl, channelId, notificationId,
 * groupId and groupSummary. Only title and text are needed.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        private val TAG = NotificationWorker::class.qualifiedName
    }

    override fun doWork(): Result {
        val channelId = inputData.getString("channelId") ?: "default"
        // Without an id, the current milliseconds cut to an Int serve instead, so calls made in
        // different milliseconds normally get separate notifications.
        val notificationId = inputData.getInt("notificationId", System.currentTimeMillis().toInt())
        val groupId = inputData.getString("groupId")
        val groupSummary = inputData.getString("groupSummary")

        // FLAG_IMMUTABLE exists from API 23, and Android 12 requires a mutability flag on every
        // PendingIntent.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else PendingIntent.FLAG_UPDATE_CURRENT
        val intent = Intent(applicationContext, MainActivity::class.java)
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent instead of sharing one.
        val pendingIntent = PendingIntent.getActivity(applicationContext, notificationId, intent, flag)

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(inputData.getString("title"))
            .setContentText(inputData.getString("text"))
            .setLargeIcon(loadIcon(inputData.getString("iconUrl")))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        val manager = NotificationManagerCompat.from(applicationContext)
        if (groupId != null) {
            builder.setGroup(groupId)
            if (groupSummary != null) {
                // The group's summary stands under the group's own id.
                val summary = NotificationCompat.Builder(applicationContext, channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentText(groupSummary)
                    .setStyle(NotificationCompat.InboxStyle().setSummaryText(groupSummary))
                    .setGroup(groupId)
                    .setGroupSummary(true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                // A later job with the same group id replaces this summary, since its id comes
                // from the same hashCode.
                manager.notify(groupId.hashCode(), summary)
            }
        }
        manager.notify(notificationId, builder.build())
        return Result.success()
    }

    // A missing or failed icon leaves the notification without one.
    private fun loadIcon(iconUrl: String?): Bitmap? {
        if (iconUrl.isNullOrEmpty()) return null
        return try {
            URL(iconUrl).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable) {
            Log.w(TAG, "アイコンを読み込めませんでした: $iconUrl, $e")
            null
        }
    }
}
