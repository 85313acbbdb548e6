/*
 * Stores itself in the static app field and initialises FastSave in onCreate. Both companion
 * functions depend on that, so they only work after Application.onCreate has run.
 */
package com.obmetra.globle.documentscanner

import android.app.Application
import com.appizona.yehiahd.fastsave.FastSave

class FireBaseInitializeApp : Application() {
    companion object {
        lateinit var app: FireBaseInitializeApp

        /**
         * Reads the REMOVE_ADS flag that the purchase flow saves.
         */
        fun IsAdPurchased() = FastSave.getInstance().getBoolean("REMOVE_ADS")

        fun IsGooglePlayUser() =
            app.packageManager.getInstallerPackageName(app.packageName) == "com.android.vending"
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        FastSave.init(this)
    }
}
