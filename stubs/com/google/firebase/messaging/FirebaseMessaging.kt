// Stand-in for Firebase Cloud Messaging (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's registration token, made once and kept for the process. */
    private val installToken = "standin-fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?, val channelId: String?)
}
