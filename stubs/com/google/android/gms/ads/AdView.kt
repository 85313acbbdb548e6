// Stand-in for the AdMob banner (an ad service): a view that shows its ad unit id.
package com.google.android.gms.ads

import android.content.Context
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId = ""

    fun loadAd() {
        text = "Ad $adUnitId"
    }
}
