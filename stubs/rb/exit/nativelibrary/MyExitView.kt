// Stand-in for the exit-ad library (not served): a plain exit screen with no ad; Exit finishes
// the activity given to init.
package rb.exit.nativelibrary

import android.app.Activity
import android.app.AlertDialog

object MyExitView {
    private lateinit var activity: Activity

    fun init(activity: Activity) {
        this.activity = activity
    }

    fun OpenExitScreen(isAdPurchased: Boolean, isGooglePlayUser: Boolean, adUnitId: String) {
        AlertDialog.Builder(activity).setTitle("Exit").setMessage("Do you want to exit?")
            .setPositiveButton("Exit") { _, _ -> activity.finish() }
            .setNegativeButton("Cancel", null).show()
    }
}
