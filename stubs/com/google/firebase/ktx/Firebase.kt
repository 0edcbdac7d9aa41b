// Stand-in for Firebase KTX (needs Google's servers): plain, only the members this app calls.
package com.google.firebase.ktx

/** The receiver of the Firebase.crashlytics and Firebase.analytics extensions. */
object Firebase
