/*
 * Shared helpers: a connectivity check, the app's public Documents folder, and a two-button
 * confirm dialog. ExitDialog is built on ConformDialog.
 */
package com.obmetra.globle.documentscanner

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.view.Window
import android.widget.TextView
import java.io.File

object EUGeneralClass {
    /**
     * Gives false when there is no active network, because the null info makes the comparison
     * false.
     */
    fun isOnline(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /**
     * Only builds the path Documents/<app_name> and does not create it. AppScanActivity calls
     * mkdirs itself, and PDFListActivity copes with a missing folder.
     */
    fun DocumentsFolder(context: Context): File = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOCUMENTS + File.separator + context.getString(R.string.app_name)
    )

    fun ExitDialog(context: Context, activity: Activity?) {
        // With a null activity, Yes only closes the dialog.
        ConformDialog(context, "Exit", "Do you want to exit?") { activity?.finish() }
    }

    /** Shows the dialog_rate layout. Yes runs on_yes; both buttons close the dialog. */
    fun ConformDialog(context: Context, header: String, message: String, on_yes: () -> Unit) {
        // dialog_rate must contain the four ids used below, or findViewById fails.
        val conformDialog = Dialog(context, R.style.TransparentBackground)
        conformDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        conformDialog.setContentView(R.layout.dialog_rate)
        conformDialog.findViewById<TextView>(R.id.dialog_conform_txt_header).text = header
        conformDialog.findViewById<TextView>(R.id.dialog_conform_txt_message).text = message
        conformDialog.findViewById<View>(R.id.dialog_conform_btn_yes).setOnClickListener {
            // The dialog is dismissed before on_yes runs, so the callback can open another screen
            // or dialog.
            conformDialog.dismiss()
            on_yes()
        }
        conformDialog.findViewById<View>(R.id.dialog_conform_btn_no)
            .setOnClickListener { conformDialog.dismiss() }
        conformDialog.show()
    }
}
