// Stand-in for Firebase Crashlytics KTX (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

/** The one shared instance. */
val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.shared
