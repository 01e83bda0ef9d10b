// Stand-in for the billing client's BillingResult: the values only.
package com.android.billingclient.api

class g_2(val responseCode: Int, val debugMessage: String)
