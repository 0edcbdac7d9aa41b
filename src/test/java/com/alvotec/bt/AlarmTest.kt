/*
 * Drives the alarm feature end to end under Robolectric: setting and deleting alarms through the
 * bridge, restoring them on boot, ringing, snoozing and stopping through AlarmService, and the
 * lock screen. Alarms are identified by their PendingIntent request codes. Playback is faked by
 * mapping the saved sound file's content to a registered media source, and each MediaPlayer
 * created is captured so its completion can be triggered by hand.
 */
package com.alvotec.bt

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class AlarmTest : BridgeTest() {
    val app get() = activity.application
    val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Sorted so assertions do not depend on scheduling order; alarm 1 on Monday and Thursday reads
     * [12, 15].
     */
    val codes get() = am.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted()
    /**
     * Read relative to the module directory; the lock-screen test expects the decoded bitmap to be
     * 24 pixels wide.
     */
    val icon = File("src/main/res/drawable/notification_icon.png").readBytes()
    var player: ShadowMediaPlayer? = null

    /**
     * Every alarm rings Monday and Thursday at 07:30; tests vary only id, enabled flag, snooze
     * seconds and host.
     */
    fun json(id: Int, on: Boolean = true, snooze: Int = 0, url: String = "http://h") =
        """{"alarmId":$id,"days":["monday","thursday"],"hour":7,"minute":30,"isEnabled":$on,"notificationTitle":"Wake",""" +
            """"notificationBody":"Up","charaIconUrl":"$url/icon.png","soundUrl":"$url/ring.mp3","snoozeSec":$snooze,"charaId":"c","snoozeText":"Again at %s"}"""

    fun dir(name: String) = app.getDir(name, Context.MODE_PRIVATE)

    /** The files setAlarm leaves: the alarm, its sound and its icon. */
    fun save(json: String) {
        File(dir("alarm"), "1.json").writeText(json)
        File(dir("alarm"), "ring.mp3").writeText("RING")
        File(dir("notification_icons"), "icon.png").writeBytes(icon)
    }

    /**
     * Idling first lets pending broadcasts run, such as the one a fired alarm sends, so the
     * service start they cause has been recorded.
     */
    fun nextService(): Intent { ShadowLooper.idleMainLooper(); return shadowOf(app).nextStartedService }

    @Before
    fun host() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The service plays a file descriptor: name its source by the file's content.
        DataSource.setFileDescriptorTransform { fd, _ -> String(FileInputStream(fd).readBytes()) }
        // Duration 1000 ms and no preparation delay, so a player given a file holding RING
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("RING"), ShadowMediaPlayer.MediaInfo(1000, 0))
        ShadowMediaPlayer.setCreateListener { _, p -> player = p }
    }

    @Test
    fun setAlarmSchedulesEachWeekdayDisabledCancelsDeleteAllClears() {
        val url = serve("/icon.png" to icon, "/ring.mp3" to "RING".toByteArray())
        native.setAlarm(json(1, url = url))
        // setAlarm finishes asynchronously, so the test polls until both weekday alarms exist.
        until(20) { codes.size == 2 }
        assertEquals(json(1, url = url), File(dir("alarm"), "1.json").readText())
        assertArrayEquals(icon, File(dir("notification_icons"), "icon.png").readBytes())
        assertEquals("RING", File(dir("alarm"), "ring.mp3").readText())
        val now = Calendar.getInstance().timeInMillis
        // Scans today and the next seven days at 07:30:00.000 for the first matching weekday still
        // ahead; day 7 covers a matching today already past 07:30, so on a Monday at 08:00 the
        // Monday alarm lands a week out.
        fun next(weekday: Int) = (0..7).map { d ->
            Calendar.getInstance().apply { add(Calendar.DATE, d); set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        }.first { it.get(Calendar.DAY_OF_WEEK) == weekday && it.timeInMillis > now }.timeInMillis
        // id*10 + weekday: Monday 2, Thursday 5.
        val alarms = am.scheduledAlarms.sortedBy { shadowOf(it.operation).requestCode }
        assertEquals(listOf(12, 15), codes)
        assertEquals(listOf(next(Calendar.MONDAY), next(Calendar.THURSDAY)), alarms.map { it.triggerAtTime })
        assertTrue(alarms.all { it.type == AlarmManager.RTC_WAKEUP && it.allowWhileIdle })

        native.setAlarm(json(2, url = url))
        until(20) { codes.size == 4 }
        native.setAlarm(json(1, on = false, url = url))
        until(20) { codes == listOf(22, 25) }

        native.deleteAllAlarms()
        // Deletion is synchronous, so no polling is needed; it removes the saved JSON files and
        // keeps the shared sound file.
        assertEquals(listOf<Int>(), codes)
        assertEquals(listOf("ring.mp3"), dir("alarm").list()!!.toList())
    }

    @Test
    fun aSoundThatFailsToDownloadStillSetsTheAlarmWhichSnoozesSilently() {
        // Only the icon is served; the sound request gets a 404 from the server.
        val url = serve("/icon.png" to icon)
        native.setAlarm(json(1, snooze = 60, url = url))
        until(20) { codes.size == 2 }
        Robolectric.buildService(AlarmService::class.java, Intent().putExtra("alarmJson", json(1, snooze = 60, url = url))).create().startCommand(0, 1)
        // Without a sound to play, one service start already schedules the snooze alarm, code 99,
        // beside the two weekly ones.
        assertEquals(listOf(12, 15, 99), codes)
    }

    @Test
    fun bootRestoresAndTheAlarmRingsSnoozesAndStops() {
        save(json(1))
        File(dir("alarm"), "0.json").writeText("x") // unreadable: skipped
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(12, 15), codes)

        // Firing the earliest alarm broadcasts to AlarmReceiver, whose service start nextService
        // then picks up.
        am.fireAlarm(am.peekNextScheduledAlarm())
        val sc = Robolectric.buildService(AlarmService::class.java, nextService()).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.getNotification(1).let { n ->
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() } + n.actions.map { it.title.toString() }
        }
        assertEquals("alarm", nm.getNotification(1).channelId)
        assertEquals(listOf("Wake", "Up", "停止", "スヌーズ"), text())
        assertEquals(DataSource.toDataSource("RING"), player!!.dataSource)
        assertTrue(player!!.isReallyPlaying)

        // Snooze from the notification: 0 seconds means 300.
        sc.withIntent(shadowOf(nm.getNotification(1).actions[1].actionIntent).savedIntent).startCommand(0, 2)
        val snooze = am.scheduledAlarms.single { shadowOf(it.operation).requestCode == 99 }
        // The snooze counts on the elapsed-time clock, so a wall-clock change cannot move it.
        assertEquals(SystemClock.elapsedRealtime() + 300_000, snooze.triggerAtTime)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, snooze.type)
        // The snooze carries the same alarm JSON, so when it fires the same alarm rings again.
        assertEquals(json(1), shadowOf(snooze.operation).savedIntent.getStringExtra("alarmJson"))
        // Either of two consecutive seconds is accepted, since the text may have been formatted a
        // second before this recomputation.
        val at = (0..1).map { "Again at " + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().timeInMillis + 300_000 - it * 1000) }
        assertTrue(text()[1] in at)
        assertEquals("5分後にもう一度鳴ります", ShadowToast.getTextOfLatestToast())
        assertTrue(!player!!.isReallyPlaying)

        native.stopAlarm()
        // The bridge call only sends a stop command; running it cancels the snooze, sends
        // LockScreenActivity the stop action and stops the service.
        sc.withIntent(nextService()).startCommand(0, 3)
        assertEquals(listOf(12, 15), codes)
        assertEquals("stop", shadowOf(app).nextStartedActivity.getStringExtra("action"))
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }

    @Test
    fun automaticSnoozeStopsAfterFive() {
        save(json(1, snooze = 60))
        // A snooze length of 0 turns it off: the sound's end stops the alarm.
        val off = Robolectric.buildService(AlarmService::class.java, Intent().putExtra("alarmJson", json(1))).create().startCommand(0, 1)
        player!!.invokeCompletionListener()
        assertTrue(shadowOf(off.get()).isStoppedBySelf)
        // This time the alarm arrives as AlarmReceiver's broadcast, which starts the service with
        // the 60-second snooze.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("alarmJson", json(1, snooze = 60)))
        val sc = Robolectric.buildService(AlarmService::class.java).create()
        // Each round plays, ends, schedules the automatic snooze with code 99 and fires it, which
        // brings the next start; five rounds are five snoozes, and the sixth ending stops instead.
        repeat(5) {
            sc.withIntent(nextService()).startCommand(0, it)
            player!!.invokeCompletionListener()
            am.fireAlarm(am.scheduledAlarms.single { a -> shadowOf(a.operation).requestCode == 99 })
        }
        sc.withIntent(nextService()).startCommand(0, 5)
        player!!.invokeCompletionListener()
        assertEquals(listOf(12, 15), codes)
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }

    @Test
    fun lockScreenShowsTheAlarmAndItsButtonsSnoozeAndStop() {
        save(json(1))
        // With the keyguard locked, the service start also launches LockScreenActivity, built here
        // from that start's intent.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val sc = Robolectric.buildService(AlarmService::class.java, Intent().putExtra("alarmJson", json(1))).create().startCommand(0, 1)
        val lc = Robolectric.buildActivity(LockScreenActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val a = lc.get()
        fun v(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
        assertEquals(listOf("Wake", "Up", "停止", "スヌーズ"), listOf(R.id.title, R.id.body, R.id.stop, R.id.snooze).map(::v))
        assertEquals(24, (a.findViewById<ImageView>(R.id.icon)!!.drawable as BitmapDrawable).bitmap.width)
        assertTrue(LockScreenActivity.isVisible(a) && shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)

        // A press reaches the service as a start command; the activity intent the service then
        // starts is delivered to the running screen through onNewIntent.
        fun press(button: Int, id: Int) {
            a.findViewById<TextView>(button)!!.performClick()
            sc.withIntent(nextService()).startCommand(0, id)
            lc.newIntent(shadowOf(app).nextStartedActivity)
        }
        press(R.id.snooze, 2)
        assertTrue(v(R.id.body).startsWith("Again at "))
        press(R.id.stop, 3)
        assertTrue(a.isFinishing)
    }
}
