/*
 * Runs a ringing alarm as a started service: each start either handles a stop or snooze request or
 * rings the alarm described by the intent's alarmJson. Ringing wakes the screen, may open
 * LockScreenActivity, shows a foreground notification and plays the alarm's downloaded sound. When
 * playback ends, or no sound file exists, the alarm snoozes or stops. Snoozing posts an exact
 * AlarmManager broadcast to AlarmReceiver, and stopping cancels that broadcast and stops the
 * service. The player, the current alarm and the snooze count live in fields that persist between
 * starts for as long as this service instance lives.
 */
package com.alvotec.bt

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmService : Service() {
    companion object {
        val TAG = AlarmService::class.qualifiedName
    }

    /**
     * Created in onCreate and released in onDestroy; each ring resets it before setting a new data
     * source.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Replaced only by ringing starts; stop and snooze requests return before the assignment, so
     * they act on the alarm from the previous start.
     */
    private var alarm: Alarm? = null
    /**
     * Counts unattended snoozes; once it reaches 5, the next completion stops the alarm instead of
     * snoozing again.
     */
    private var snoozeCount = 0

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM)
        snoozeCount = 0
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AlarmService", "$intent, $flags, $startId, ${intent?.extras?.get("action")}")

        val action = intent?.extras?.getString("action")
        // A stop or snooze request is handled here and never rings or touches the screen.
        if (action == Alarm.ACTION_STOP || action == Alarm.ACTION_SNOOZE) {
            Log.d(TAG, "アラームを $action します")
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
                mediaPlayer.reset()
            }
            if (action == Alarm.ACTION_SNOOZE) {
                // A user snooze restarts the count, so the five-snooze limit applies only to
                // consecutive snoozes nobody responded to.
                snoozeCount = 0
                snoozeAlarm()
            } else {
                stopAlarm()
            }
            return START_NOT_STICKY
        }


        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager

        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // Counts as locked if either the keyguard is showing or the device is locked; an absent
        // KeyguardManager counts as unlocked.
        val isKeyguardActive = (km?.isKeyguardLocked ?: false || km?.isDeviceLocked ?: false)

        Log.d(TAG, "スクリーンをONにします")
        val wakeLock = pm?.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "AlarmService::WakelockTag"
        )
        // The timeout releases the wake lock after 3 seconds without any explicit release call.
        wakeLock?.acquire(3000L)


        alarm = intent?.extras?.getString("alarmJson")?.let {
            Alarm.fromJson(it)
        }
        val nm = NotificationManagerCompat.from(this)
        val enabledNotification = nm.areNotificationsEnabled()

        val activityVisible = LockScreenActivity.isVisible(this)
        // 画面の点灯状態とロック・表示・通知の状態が一致したときロックスクリーンを起動
        if (pm != null && pm.isInteractive == (isKeyguardActive || activityVisible || !enabledNotification)) {
            val i = Intent(this, LockScreenActivity::class.java)
            i.putExtra("alarmJson", alarm?.toJson())
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        }

        try {
            // A failure here is only logged, so the sound still plays without the foreground
            // notification.
            startForeground(1, createNotification())
            Log.d(TAG, "startForegroundに成功しました")
        } catch (t: Throwable) {
            Log.d(TAG, "startForegroundに失敗しました")
            Log.e(TAG, t.localizedMessage, t)
        }

        // アラーム音をセットして再生
        Log.d(TAG, "${snoozeCount}回目のスヌーズです")
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()
        val dir = getDir("alarm", Context.MODE_PRIVATE)
        val soundUrl = alarm?.soundUrl
        // The sound is found by the last path segment of soundUrl inside the private "alarm"
        // directory, so only the file name of the URL matters.
        if (soundUrl != null && File(dir, File(soundUrl).name).exists()) {
            val file = File(dir, File(soundUrl).name)
            val path = file.path
            val fis = FileInputStream(path)
            mediaPlayer.setDataSource(fis.fd)
            fis.close()

            mediaPlayer.setOnCompletionListener {
                // A snoozeSec of 0 (or no alarm) disables automatic snoozing, so the alarm stops
                // after one play.
                if (getSnoozeSec() == 0 || snoozeCount >= 5) {
                    stopAlarm()
                } else {
                    Log.d(TAG, "アラームが操作されずに終了しました。スヌーズします")
                    snoozeAlarm()
                }
            }
            mediaPlayer.prepare()
            mediaPlayer.start()
        } else {
            // With no sound, or its file missing (never or not yet downloaded), the same rule
            // applies at once, so the alarm snoozes silently or stops.
            if (getSnoozeSec() == 0 || snoozeCount >= 5) {
                stopAlarm()
            } else {
                Log.d(TAG, "アラーム音が指定されていません。スヌーズします")
                snoozeAlarm()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * stopSelf in stopAlarm ends up here, which is why stopAlarm never releases the player itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    /**
     * Returns the cached icon from "notification_icons", matched by the URL's file name; if that
     * throws, it falls back to a drawable named after the file without its extension (an icon URL
     * ending in chara_a.png looks up drawable chara_a), or returns null.
     */
    private fun getIconBitmap(charaIconUrl: String?): Bitmap? {
        if (charaIconUrl == null) {
            return null
        }
        return try {
            val dir = getDir("notification_icons", Context.MODE_PRIVATE)
            val file = File(dir, File(charaIconUrl).name)

            Log.d(TAG, "iconPath: ${file.absolutePath}")
            val path = file.path
            BitmapFactory.decodeFile(path) // InputStream でも可
        } catch (t: Throwable) {
            Log.w(TAG, t.toString())
            val resName = charaIconUrl?.substring(charaIconUrl.lastIndexOf("/") + 1)?.let {
                it.substring(0, it.lastIndexOf('.'))
            }
            if (resName != null) {
                val resId = resources.getIdentifier(
                    resName, "drawable", packageName
                )
                if (resId != 0) {
                    BitmapFactory.decodeResource(resources, resId)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * 通知レイアウト作成
     */
    private fun createNotification(notificationBody: String? = null): Notification {
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // each notification carries the current alarmJson.
        val pendingIntentFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        } else PendingIntent.FLAG_CANCEL_CURRENT

        val channelId = "alarm"

        val intent = Intent(this, LockScreenActivity::class.java)
        intent.putExtra("alarmJson", alarm?.toJson())
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request codes 0, 1 and 2 keep the open, stop and snooze PendingIntents from replacing
        // one another.
        val activityPendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlag)

        val stopIntent = Intent(this, AlarmService::class.java)
        stopIntent.putExtra("action", Alarm.ACTION_STOP)
        val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, pendingIntentFlag)
        val stopAction =
            NotificationCompat.Action.Builder(null, getString(R.string.stop), stopPendingIntent)
                .build()

        val snoozeIntent = Intent(this, AlarmService::class.java)
        snoozeIntent.putExtra("action", Alarm.ACTION_SNOOZE)
        val snoozePendingIntent = PendingIntent.getService(this, 2, snoozeIntent, pendingIntentFlag)
        val snoozeAction =
            NotificationCompat.Action.Builder(null, getString(R.string.snooze), snoozePendingIntent)
                .build()

        val iconBitmap = getIconBitmap(alarm?.charaIconUrl)

        // An explicit body, such as the snooze text, overrides the alarm's own notification body.
        val body = notificationBody ?: alarm?.notificationBody
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(alarm?.notificationTitle)
            .setContentText(body)
            .setLargeIcon(iconBitmap)
            .addAction(stopAction)
            .addAction(snoozeAction)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(activityPendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setFullScreenIntent(activityPendingIntent, true)
            .build()

        return notification
    }


    /**
     * Increments the count, tells the user when the alarm resumes, updates whichever of the
     * notification or lock screen applies, then schedules AlarmReceiver to fire after the snooze
     * delay.
     */
    private fun snoozeAlarm() {
        snoozeCount++

        val snoozeSec = alarm?.getSnoozeSecOrDefault() ?: 99
        Log.d(TAG, "スヌーズが選択されました. $snoozeSec 秒後に再開します")
        val toastMessage = String.format(
            getString(R.string.snooze_toast),
            snoozeSec / 60
        )
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val isActivityVisible = LockScreenActivity.isVisible(this@AlarmService)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            val isKeyguardActive = (km?.isKeyguardLocked ?: false || km?.isDeviceLocked ?: false)
            Log.d(TAG, "画面ロック: $isKeyguardActive")
            Log.d(TAG, "ロックスクリーン表示中: $isActivityVisible")

            val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val calendar = Calendar.getInstance()
            // The resume time shown is wall-clock now plus snoozeSec, formatted as HH:mm:ss.
            calendar.add(Calendar.SECOND, snoozeSec)
            val time = dateFormat.format(calendar.time)

            val snoozeText =
                alarm?.snoozeText?.let { String.format(it, time) }
                    ?: String.format(getString(R.string.snooze_text_short), time)
            // Notification id 1 matches the foreground notification, so this replaces it instead
            // of adding a second one.
            if (!isKeyguardActive && !isActivityVisible) {
                val mgr = NotificationManagerCompat.from(this)
                mgr.notify(1, createNotification(snoozeText))
            }


            // ロックスクリーンUI起動
            if (isActivityVisible) {
                val i = Intent(this, LockScreenActivity::class.java)
                i.putExtra("alarmJson", alarm?.toJson())
                i.putExtra("action", Alarm.ACTION_SNOOZE)
                i.putExtra("notificationBody", snoozeText)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
            }
        }

        val pendingIntentFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        } else PendingIntent.FLAG_CANCEL_CURRENT

        // スヌーズ時刻になったら AlarmReceiver を呼び出す
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Elapsed realtime is unaffected by wall-clock changes, and the WAKEUP type fires even
        // while the device sleeps.
        val triggerAtMillis = SystemClock.elapsedRealtime() + snoozeSec * 1000
        val snoozeIntent = Intent(this, AlarmReceiver::class.java).also {
            it.putExtra("alarmJson", alarm?.toJson())
        }
        // Request code ID_SNOOZE must match the cancel in stopAlarm. Extras are ignored when
        // matching, so the cancel works without alarmJson.
        val snoozePendingIntent = PendingIntent.getBroadcast(
            this,
            Alarm.ID_SNOOZE,
            snoozeIntent,
            pendingIntentFlag
        )
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, snoozePendingIntent)
    }

    /**
     * Cancels any pending snooze, passes the alarm to Alarm.set, closes the lock screen and stops
     * the service; the order matters because stopSelf leads to onDestroy.
     */
    private fun stopAlarm() {
        Log.d(TAG, "アラームを停止します")

        val pendingIntentFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        } else PendingIntent.FLAG_CANCEL_CURRENT


        // スヌーズキャンセル
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.cancel(PendingIntent.getBroadcast(
            this,
            Alarm.ID_SNOOZE,
            Intent(this, AlarmReceiver::class.java),
            pendingIntentFlag))

        alarm?.let {
            Alarm.set(this, it)
        }

        // LockScreenActivity に stop を送る
        finishLockScreenActivity()

        stopSelf()
    }

    /**
     * Uses an activity start carrying the stop action instead of finishing the activity directly;
     * NEW_TASK is required to start an activity from a service.
     */
    private fun finishLockScreenActivity() {
        val i = Intent(this, LockScreenActivity::class.java)
        i.putExtra("action", Alarm.ACTION_STOP)
        i.putExtra("alarmJson", alarm?.toJson())
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    /**
     * Only gates automatic snoozing; snoozeAlarm reads its delay through getSnoozeSecOrDefault
     * instead.
     */
    private fun getSnoozeSec(): Int {
        return alarm?.snoozeSec ?: 0
    }
}
