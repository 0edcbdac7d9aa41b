/*
 * Receives Firebase Cloud Messaging pushes and turns each one into background work that shows a
 * notification. handleIntent runs first on the raw intent. Intents carrying a fromMyServer extra
 * are rewritten into a plain message before the base class dispatches them, and onMessageReceived
 * reads title, body and iconUrl from the data map as a fallback. onMessageReceived drops messages
 * while the app is in the foreground unless the data asks otherwise. Otherwise it hands the fields
 * to NotificationWorker through WorkManager.
 */
package com.alvotec.bt

import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit

class MyFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * Only logs the refreshed token; nothing here stores it or sends it anywhere.
   */
  override fun onNewToken(token: String) {
    Log.i(TAG, "token = $token")
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // This local TAG shadows the companion one, so each log line here carries the method name.
    val TAG = "${MyFirebaseMessagingService.TAG}.onMessageReceived"
    Log.d(TAG, remoteMessage.data.toString())
    Log.d(TAG, "App is foreground: ${Application.isForeground()}")

    val data = remoteMessage.data
    val notification = remoteMessage.notification
    // Only the exact string "1" forces handling; a missing key or any other value leaves force
    // false.
    val force = data["foreground"] == "1"
    // Foreground messages are dropped unless forced, while every background message goes on to the
    // worker.
    if (Application.isForeground() && !force) {
      Log.d(TAG, "通知を受信しましたが、フォアグラウンドメッセージではないため無視します")
      return
    }

    if (data.isNotEmpty()) {
      Log.d(TAG, "Message data payload: " + remoteMessage.data)
    }

    // Fields from the notification block win over data keys; if both are missing the value is null
    // and is still passed to the worker.
    val title = notification?.title ?: data["title"]
    val text = notification?.body ?: data["body"]
    val channelId = notification?.channelId ?: data["channel_id"]
    val iconUrl = data["iconUrl"]
    val inputData = workDataOf(
        "title" to title, "text" to text, "iconUrl" to iconUrl, "channelId" to channelId
    )
    // A zero initial delay queues the work to run as soon as WorkManager allows; the service
    // itself builds no notification.
    val request = OneTimeWorkRequestBuilder<NotificationWorker>().setInitialDelay(0, TimeUnit.SECONDS).setInputData(inputData).build()
    WorkManager.getInstance(applicationContext).enqueue(request)
  }

  override fun handleIntent(intent: Intent) {
    val TAG = MyFirebaseMessagingService.TAG
    Log.d(TAG, "handle intent, ${intent.extras}")
    // Copy the title, body and image (as iconUrl) into plain extras, then change the action so the base class
    // dispatches the intent as a received message.
    if (intent.hasExtra("fromMyServer")) {
      Log.d(TAG, "通知を onMessageReceived に転送します")
      intent.action = "com.google.android.c2dm.intent.RECEIVE"
      val title = intent.getStringExtra("gcm.notification.title")
      val body = intent.getStringExtra("gcm.notification.body")
      val iconUrl = intent.getStringExtra("gcm.notification.image")
      intent.putExtra("title", title)
      intent.putExtra("body", body)
      intent.putExtra("iconUrl", iconUrl)
      intent.putExtra("message_type", "gcm")
      intent.removeExtra("gcm.notification.badge")
      intent.removeExtra("gcm.notification.e")
      intent.removeExtra("gcm.notification.sound")
      intent.removeExtra("gcm.notification.title")
      super.handleIntent(intent)
      return
    } else {
      // Every intent without fromMyServer reaches the base class unchanged.
      super.handleIntent(intent)
      return
    }
  }

  companion object {
    private val TAG = MyFirebaseMessagingService::class.qualifiedName
  }
}
