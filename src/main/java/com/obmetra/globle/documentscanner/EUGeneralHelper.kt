package com.obmetra.globle.documentscanner

object EUGeneralHelper {
    const val REMOVE_ADS_PRODUCT_ID = "remove_ads"
    var is_ad_closed = false
    // AdMob's public test id for banners.
    const val ad_mob_banner_rectangle_ad_id = "ca-app-pub-3940256099942544/6300978111"
}
