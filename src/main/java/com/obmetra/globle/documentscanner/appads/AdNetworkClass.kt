/*
 * Fills the given layout with a banner AdView unless the REMOVE_ADS flag is set. If it is set, the
 * layout is emptied and hidden instead.
 */
package com.obmetra.globle.documentscanner.appads

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import com.obmetra.globle.documentscanner.EUGeneralHelper
import com.obmetra.globle.documentscanner.FireBaseInitializeApp

object AdNetworkClass {
    fun ShowBannerRectangleAd(activity: Activity, ad_layout: RelativeLayout) {
        if (FireBaseInitializeApp.IsAdPurchased()) {
            HideAdLayout(ad_layout)
            return
        }
        val adView = AdView(activity)
        adView.adUnitId = EUGeneralHelper.ad_mob_banner_rectangle_ad_id
        // Clearing first keeps repeated calls from stacking banners in the layout.
        ad_layout.removeAllViews()
        ad_layout.addView(adView)
        ad_layout.visibility = View.VISIBLE
        adView.loadAd()
    }

    fun HideAdLayout(ad_layout: RelativeLayout) {
        ad_layout.removeAllViews()
        ad_layout.visibility = View.GONE
    }
}
