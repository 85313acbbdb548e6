/*
 * Shows the app name and its versionName in a TextView built in code, with no layout. An example
 * is "Document Scanner\nVersion 1.0".
 */
package com.obmetra.globle.documentscanner

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv_info = TextView(this)
        tv_info.text = getString(R.string.app_name) + "\nVersion " +
                packageManager.getPackageInfo(packageName, 0).versionName
        setContentView(tv_info)
    }
}
