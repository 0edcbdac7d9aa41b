// Stand-in for Google sign-in (not served here): plain, only the members this app calls.
//
// The account picker is the host's: it answers GoogleSignInClient.signInIntent (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN", requested scope URIs in the string array extra
// "googleSignInScopes") with a result Intent whose extras name the chosen account:
//   "authAccount" (AccountManager.KEY_ACCOUNT_NAME): the account's email; required;
//   "googleSignInAccountId": the account's id; optional (else one derived from the email).
// The granted scopes are that result's "googleSignInScopes" if the picker copied them, else the
// scopes of the last signInIntent built. The signed-in account is kept in memory, process-wide.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_SCOPES = "googleSignInScopes"
    const val EXTRA_ACCOUNT_ID = "googleSignInAccountId"

    @Volatile
    private var signedIn: GoogleSignInAccount? = null

    @Volatile
    private var requestedScopes: Set<Scope> = emptySet()

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (email.isNullOrEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "Google sign-in was cancelled")))
        }
        val id = data.getStringExtra(EXTRA_ACCOUNT_ID)
            ?: UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES)?.map { Scope(it) }?.toSet() ?: requestedScopes
        val account = GoogleSignInAccount(id, email, scopes)
        signedIn = account
        return Tasks.forResult(account)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = signedIn

    /** True when account is given and all the scopes were granted to it. */
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean {
        if (account == null) return false
        val granted = account.grantedScopes.map { it.scopeUri }.toSet()
        return scopes.all { it.scopeUri in granted }
    }

    internal fun signedInAccount(): GoogleSignInAccount? = signedIn

    internal fun signedInEmail(): String? = signedIn?.email

    internal fun rememberRequestedScopes(scopes: Set<Scope>) {
        requestedScopes = scopes
    }

    internal fun signOut() {
        val email = signedIn?.email
        signedIn = null
        if (email != null) GoogleAuthUtil.forgetAccount(email)
    }

    internal fun notSignedIn(): Exception =
        ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No Google account is signed in"))
}
