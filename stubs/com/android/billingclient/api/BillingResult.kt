// Stand-in for Play Billing 3.x (not served here): plain, only the members this app calls.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String) {
    override fun toString(): String = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}
