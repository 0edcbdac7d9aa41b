// Stand-in for Google sign-in (not served here): plain, only the members this app calls.
// See GoogleSignIn.kt for the sign-in Intent and the extras its answer carries.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** Asks the host's account picker for an account; the requested scopes ride along. */
    val signInIntent: Intent
        get() {
            GoogleSignIn.rememberRequestedScopes(options.scopes)
            return Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())
        }

    /** The signed-in account, or a failure when none is signed in. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val account = GoogleSignIn.signedInAccount() ?: return Tasks.forException(GoogleSignIn.notSignedIn())
        return Tasks.forResult(account)
    }

    /** Forgets the signed-in account (and the tokens issued for it). */
    fun signOut(): Task<Void> {
        GoogleSignIn.signOut()
        return Tasks.forResult(null)
    }
}
