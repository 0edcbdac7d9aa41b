// Stand-in for Google sign-in (not served here): plain, only the members this app calls.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

/** The scopes a sign-in asks for. */
class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)

        fun requestScopes(scope: Scope, vararg more: Scope): Builder = apply {
            scopes.add(scope)
            scopes.addAll(more)
        }

        fun requestEmail(): Builder = apply { scopes.add(Scope("email")) }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(LinkedHashSet(scopes))
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(linkedSetOf(Scope("openid"), Scope("profile")))

        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(linkedSetOf(Scope("https://www.googleapis.com/auth/games_lite")))
    }
}

class GoogleSignInAccount(val id: String?, val email: String?, val grantedScopes: Set<Scope>) {
    /** The android.accounts.Account of this Google account (type "com.google"). */
    val account: android.accounts.Account?
        get() = email?.let { android.accounts.Account(it, "com.google") }

    override fun toString(): String = "GoogleSignInAccount(id=$id, email=$email)"
}
