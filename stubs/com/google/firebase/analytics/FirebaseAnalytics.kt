// Stand-in for Firebase Analytics (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

/** Keeps what it is given, for a test to read (events, userProperties, userId), and logs it. */
class FirebaseAnalytics internal constructor() {
    val events: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(ArrayList())
    val userProperties: MutableMap<String, String?> = java.util.Collections.synchronizedMap(LinkedHashMap())

    @Volatile
    var userId: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.d(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
        Log.d(TAG, "user property $name = $value")
    }

    fun setUserId(id: String?) {
        userId = id
        Log.d(TAG, "user id $id")
    }

    internal companion object {
        const val TAG = "FirebaseAnalytics"
        val shared = FirebaseAnalytics()
    }
}
