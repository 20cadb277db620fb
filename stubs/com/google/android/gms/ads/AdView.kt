// Stand-in for Google Mobile Ads' AdView, whose SDK is not served here: a plain grey view that
// loads and shows no ad. Only the members MainActivity calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
