/*
 * Every intent, the first and each later one, goes through show, which finishes the screen on a
 * stop action or else refreshes its title, icon and body. The buttons only forward an action to
 * AlarmService, which answers with a new intent to this screen. A static flag, true between
 * onResume and onPause, reports whether the screen is in front.
 */
package com.alvotec.bt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.io.File

/**
 * Shows the ringing alarm over the lock screen, with stop and snooze buttons that AlarmService
 * handles. AlarmService starts it again with action "stop" to close it, or "snooze" with the
 * snooze text.
 */
class LockScreenActivity : Activity() {
    companion object {
        private var visible = false

        fun isVisible(context: Context): Boolean = visible
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added activity methods for showing over the keyguard and waking the screen; older
        // versions use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContentView(R.layout.activity_lock_screen)
        findViewById<Button>(R.id.stop)!!.setOnClickListener { sendToService(Alarm.ACTION_STOP) }
        findViewById<Button>(R.id.snooze)!!.setOnClickListener { sendToService(Alarm.ACTION_SNOOZE) }
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        super.onPause()
        visible = false
    }

    private fun show(intent: Intent) {
        // A stop is handled before any extra is read, so its intent needs nothing but the action.
        if (intent.getStringExtra("action") == Alarm.ACTION_STOP) {
            finish()
            return
        }
        // An intent without alarmJson leaves the title and icon already on screen untouched.
        val alarm = intent.getStringExtra("alarmJson")?.let { Alarm.fromJson(it) }
        if (alarm != null) {
            findViewById<TextView>(R.id.title)!!.text = alarm.notificationTitle
            // The icon is looked up by the URL's last path segment in notification_icons, so a URL
            // ending in /icon.png maps to icon.png there; a missing file decodes to null and
            // clears the image.
            val icon = File(getDir("notification_icons", Context.MODE_PRIVATE), File(alarm.charaIconUrl).name)
            findViewById<ImageView>(R.id.icon)!!.setImageBitmap(BitmapFactory.decodeFile(icon.path))
        }
        // On snooze the given text (the resume time) takes the place of the alarm's body.
        findViewById<TextView>(R.id.body)!!.text = intent.getStringExtra("notificationBody") ?: alarm?.notificationBody
    }

    private fun sendToService(action: String) {
        val intent = Intent(this, AlarmService::class.java)
        intent.putExtra("action", action)
        startService(intent)
    }
}
