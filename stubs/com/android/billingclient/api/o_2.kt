// Stand-in for the billing client's UserChoiceDetails.Product: id (a), type "inapp" or "subs" (b), offer token (c).
package com.android.billingclient.api

class o_2(@JvmField val a: String, @JvmField val b: String, @JvmField val c: String?)
