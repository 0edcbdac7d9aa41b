/*
 * Tests notification channels, local notifications and push messages handled by
 * MyFirebaseMessagingService. Notifications are posted by NotificationWorker jobs, so each test
 * installs a new WorkManager on a shared thread pool. posted() waits until all work tagged with
 * that worker's class name has finished, then reads the active notifications. push starts the
 * messaging service with a built intent. shown() reduces a notification to a list that tests
 * compare whole. Push tests move the app to the background by pausing and stopping the activity
 * controller.
 */
package com.alvotec.bt

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : BridgeTest() {
    /**
     * A single cached pool for all tests, used both as WorkManager's executor and as its task
     * executor.
     */
    companion object { val pool = Executors.newCachedThreadPool()!! }
    val app: android.app.Application = ApplicationProvider.getApplicationContext()
    val nm get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun initWorkManager() {
        // A fresh WorkManager for this test's Application: WorkManager keeps its instance in statics.
        val c = Configuration.Builder().setExecutor(pool).setTaskExecutor(pool).build()
        // setDelegate replaces the static instance, so WorkManager.getInstance(app) in posted()
        // returns this one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, c, WorkManagerTaskExecutor(c.taskExecutor)))
    }

    /** Idles the main looper until every NotificationWorker has finished; the posted notifications by id. */
    fun posted(): Map<Int, Notification> {
        // If no worker was enqueued the list is empty and all() is true, so the wait ends at once
        // and posted() reads whatever is active.
        until(60) { WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorker::class.java.name).get().all { it.state.isFinished } }
        return nm.activeNotifications.associate { it.id to it.notification }
    }

    fun push(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setClass(app, MyFirebaseMessagingService::class.java)
        for ((k, v) in extras) intent.putExtra(k, v)
        // Creates the service and passes the intent to onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Action of an incoming push intent; the last push test uses the MESSAGING_EVENT action
     * instead.
     */
    val received = "com.google.android.c2dm.intent.RECEIVE"

    /** Title, text, channel, group and whether the large icon is there. */
    fun Notification.shown() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(), channelId, group, getLargeIcon() != null)

    @Test
    fun channelIsCreatedAndDeleted() {
        native.createNotificationChannel("""{"channelId":"news","channelName":"News","description":"Daily","importance":"high"}""")
        val c = nm.getNotificationChannel("news")!!
        // The importance text "high" must map to IMPORTANCE_HIGH.
        assertEquals(listOf("News", "Daily", NotificationManager.IMPORTANCE_HIGH), listOf(c.name.toString(), c.description, c.importance))
        native.deleteNotificationChannel("news")
        assertNull(nm.getNotificationChannel("news"))
    }

    @Test
    fun sendNotificationPostsItInItsGroupAndReportsAMissingTitle() {
        // No title: the problem is answered as a report and nothing is posted.
        native.sendNotification("""{"body":"B","iconUrl":""}""")
        assertEquals("report", answer().first)
        assertEquals(emptyMap<Int, Notification>(), posted())

        // The icon fails to load (404): the notification still posts, without it.
        native.sendNotification("""{"title":"T","body":"B","iconUrl":"${serve()}/none.png","channelId":"news",
            "notificationId":5,"groupId":"g","groupSummary":"2 new"}""")
        val n = posted()
        // The group summary is posted under "g".hashCode(), next to the notification's own id 5.
        assertEquals(setOf(5, "g".hashCode()), n.keys)
        assertEquals(listOf("T", "B", "news", "g", false), n[5]!!.shown())
        assertEquals(R.drawable.notification_icon, n[5]!!.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(n[5]!!.contentIntent).savedIntent.component!!.className)
        // The summary has no title, shows groupSummary as its text and carries FLAG_GROUP_SUMMARY.
        assertEquals(listOf(null, "2 new", "news", "g", false), n["g".hashCode()]!!.shown())
        assertEquals(Notification.FLAG_GROUP_SUMMARY, n["g".hashCode()]!!.flags and Notification.FLAG_GROUP_SUMMARY)
    }

    @Test
    fun pushIsDroppedInTheForegroundUnlessForcedAndPostedInTheBackground() {
        push(received, "title" to "A", "body" to "a")
        // While the activity is in the foreground, a push without "foreground" posts nothing.
        assertEquals(0, posted().size)
        push(received, "title" to "F", "body" to "f", "foreground" to "1")
        // With no channel given, the notification goes to the "default" channel.
        assertEquals(listOf(listOf("F", "f", "default", null, false)), posted().values.map { it.shown() })

        // Clears the forced notification so the next check sees only the background push.
        nm.cancelAll()
        controller.pause().stop()
        // The gcm.notification. keys give the background push its title, body and channel.
        push(received, "gcm.notification.e" to "1", "gcm.notification.title" to "N",
            "gcm.notification.body" to "n", "gcm.notification.android_channel_id" to "news")
        assertEquals(listOf(listOf("N", "n", "news", null, false)), posted().values.map { it.shown() })
    }

    @Test
    fun fromMyServerIntentIsRewrittenWithItsTitleBodyAndIcon() {
        // A real 3×2 PNG, so the width of the downloaded large icon can be checked.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val url = serve("/i.png" to png.toByteArray()) + "/i.png"
        controller.pause().stop()
        // Sent with the MESSAGING_EVENT action and marked fromMyServer; its gcm.notification.image
        // url becomes the large icon.
        push("com.google.firebase.MESSAGING_EVENT", "fromMyServer" to "1", "gcm.notification.e" to "1",
            "gcm.notification.title" to "S", "gcm.notification.body" to "s", "gcm.notification.image" to url)
        val n = posted().values.single()
        assertEquals(listOf("S", "s", "default", null, true), n.shown())
        // Width 3 shows that the served bitmap itself became the large icon.
        assertEquals(3, n.getLargeIcon().bitmap.width)
    }

    @Test
    fun getFcmTokenAnswersTheToken() {
        native.getFcmToken()
        // The expected token is read straight from FirebaseMessaging.
        assertEquals("getFcmToken" to FirebaseMessaging.getInstance().token.result, answer())
    }
}
