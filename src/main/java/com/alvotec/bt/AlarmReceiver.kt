/*
 * Dispatches on the broadcast's action, so the boot check has to come first; every other broadcast
 * counts as an alarm firing, and only its alarmJson extra is copied into a foreground start of
 * AlarmService.
 */
package com.alvotec.bt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * An alarm's broadcast starts AlarmService with its alarmJson; after a reboot the saved alarms are
 * scheduled again.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Alarm.restore(context)
            return
        }
        val serviceIntent = Intent(context, AlarmService::class.java)
        serviceIntent.putExtra("alarmJson", intent.getStringExtra("alarmJson"))
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
