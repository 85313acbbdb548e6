// Stand-in for the exit-ad library (not served): a plain exit dialog with no ad.
package rb.exit.nativelibrary

import android.app.Activity
import android.app.AlertDialog
import java.lang.ref.WeakReference

object MyExitView {
    private lateinit var activity: WeakReference<Activity>

    fun init(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun OpenExitScreen(isAdPurchased: Boolean, isGooglePlayUser: Boolean, adUnitId: String) {
        AlertDialog.Builder(activity.get()).setTitle("Exit").setMessage("Do you want to exit?")
            .setPositiveButton("Exit") { _, _ -> activity.get()?.finish() }
            .setNegativeButton("Cancel", null).show()
    }
}
