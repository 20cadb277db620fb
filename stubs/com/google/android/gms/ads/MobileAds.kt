// Stand-in for Google Mobile Ads' MobileAds, whose SDK is not served here: there is no ad service
// to start, so initialization completes at once. Only the members MainActivity calls.
package com.google.android.gms.ads

import android.content.Context

/**
 * Unlike the SDK's listener, this one takes no InitializationStatus argument.
 */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
