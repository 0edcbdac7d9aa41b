/*
 * Creates a notification channel from a plain data holder on Android 8 and later; creating a
 * channel whose id already exists only updates its name and description, so calling it again does
 * not reset what the user changed.
 */
package com.alvotec.bt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object MyNotification {
    data class ChannelData(
        val id: String,
        val name: String,
        val description: String,
        val importance: Int
    )

    fun createChannel(context: Context, data: ChannelData) {
        // Channels exist from Android 8; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(data.id, data.name, data.importance)
            channel.description = data.description
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}
