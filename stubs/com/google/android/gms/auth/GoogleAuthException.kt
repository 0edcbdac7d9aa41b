// Stand-in for Google auth's exception classes (not served here): only what
// google-api-client-android's GoogleAccountCredential uses (it catches all three, and calls
// UserRecoverableAuthException.getIntent() and GooglePlayServicesAvailabilityException.getConnectionStatusCode()).
package com.google.android.gms.auth

import android.content.Intent

open class GoogleAuthException(message: String?) : Exception(message)

/** An error the user can fix through the activity started by intent. */
open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)
