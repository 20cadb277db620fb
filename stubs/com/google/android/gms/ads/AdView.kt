// Stand-in for Google Mobile Ads' AdView, whose SDK is not served here. There is no ad server:
// loadAd shows a grey box of the ad's size in place of an ad. Only the members MainActivity calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""

    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    fun loadAd(request: AdRequest) {
        check(adSize != null && adUnitId.isNotEmpty()) { "loadAd needs an ad size and an ad unit id" }
        setBackgroundColor(Color.LTGRAY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return setMeasuredDimension(0, 0)
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }

    /**
     * These do nothing here, whereas the real AdView pauses, resumes and destroys its loaded ad.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
