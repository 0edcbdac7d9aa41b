// Stand-in for Google auth's GoogleAuthUtil (not served here): plain, only the static methods that
// google-api-client-android's GoogleAccountCredential calls. It issues its own tokens
// ("ya29.standin-<uuid>"), one per account, and only for the account signed in through the
// GoogleSignIn stand-in.
package com.google.android.gms.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.IOException
import java.util.UUID

object GoogleAuthUtil {
    /** account name (email) -> issued token */
    private val tokens = mutableMapOf<String, String>()

    /** A token for accountName, which must be the signed-in account; the scope is not checked. */
    @JvmStatic
    @Throws(IOException::class, GoogleAuthException::class)
    fun getToken(context: Context, accountName: String?, scope: String?): String {
        if (accountName.isNullOrEmpty()) throw GoogleAuthException("No account was selected")
        if (GoogleSignIn.signedInEmail() != accountName) {
            throw GoogleAuthException("The account $accountName is not signed in")
        }
        return synchronized(tokens) {
            tokens.getOrPut(accountName) { "ya29.standin-" + UUID.randomUUID() }
        }
    }

    /** Forgets the token, so the next getToken issues a new one. */
    @JvmStatic
    @Throws(IOException::class, GoogleAuthException::class)
    fun clearToken(context: Context, token: String?) {
        synchronized(tokens) { tokens.values.removeAll { it == token } }
    }

    /** Sign-out takes back the tokens issued for the account. */
    internal fun forgetAccount(accountName: String) {
        synchronized(tokens) { tokens.remove(accountName) }
    }
}
