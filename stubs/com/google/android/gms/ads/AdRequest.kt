// Stand-in for Google Mobile Ads' AdRequest, whose SDK is not served here: a request that asks for
// nothing beyond the ad unit's defaults.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
