// Stand-in for Firebase Crashlytics (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics internal constructor() {
    /** Test hook: every custom key set so far, readable by a test. */
    val customKeys: MutableMap<String, String> = java.util.Collections.synchronizedMap(LinkedHashMap())

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.d(TAG, "custom key $key = $value")
    }

    internal companion object {
        const val TAG = "FirebaseCrashlytics"
        val shared = FirebaseCrashlytics()
    }
}
