/*
 * The constructor stores the given activity in a companion-level WeakReference. Every static
 * function then acts on the most recently constructed activity. One instance must be created
 * before any call, or the lateinit read throws. If the activity has been collected, the !! getter
 * throws.
 */
package com.obmetra.globle.documentscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference

/** The storage permission: READ_MEDIA_IMAGES from SDK 33, WRITE_EXTERNAL_STORAGE below. */
class PermissionClass(activity: Activity) {
    init {
        reference = WeakReference(activity)
    }

    companion object {
        private lateinit var reference: WeakReference<Activity>
        private val activity get() = reference.get()!!
        /**
         * Chosen once, when the companion is first initialised.
         */
        private val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.WRITE_EXTERNAL_STORAGE

        fun HasPermission() = ActivityCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * Uses request code 1; the answer arrives in the activity's onRequestPermissionsResult.
         */
        fun RequestPermissions() = ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)

        fun checkRequestPermissionRationale() = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

        /**
         * Yes opens this app's system details page, where the user can grant the permission by
         * hand.
         */
        fun openSettingDialog() = EUGeneralClass.ConformDialog(
            activity, "Permission", "Allow storage access in the settings."
        ) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)
                )
            )
        }
    }
}
