// Stand-in for Firebase Analytics KTX (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/** The one shared instance. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.shared
