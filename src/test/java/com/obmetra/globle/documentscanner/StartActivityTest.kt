/*
 * Robolectric tests that drive StartActivity by clicks and check the intents it starts, the
 * dialogs it shows, the files written and the REMOVE_ADS flag. setUp points public storage at a
 * writable place and clears FileProvider's cache before each test. The helpers below launch
 * activities, click views and read queued intents.
 */
package com.obmetra.globle.documentscanner

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.*
import android.content.Intent
import android.net.*
import android.os.*
import android.provider.*
import android.view.View
import android.widget.*
import androidx.core.content.FileProvider
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.*
import com.appizona.yehiahd.fastsave.FastSave
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter, so it is read after setUp has changed the storage root. "Document Scanner" is the
    // app_name the tests expect.
    private val folder get() = Environment.getExternalStoragePublicDirectory("Documents/Document Scanner")

    @Before
    fun setUp() {
        // Makes the public directories resolve under the test's external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // FileProvider keeps path strategies per authority in the private static sCache. Clearing
        // it stops a strategy built for an earlier test's storage root from being reused.
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    // setup() runs create, start, postCreate, resume and visible, so the views are laid out when
    // the test reads them.
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()
    // The grant and the installer are set before the activity is built, so its creation sees them.
    private fun start(playUser: Boolean = false, granted: Boolean = false): StartActivity {
        if (granted) shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        if (playUser) app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        return open(StartActivity::class.java)
    }
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()
    // Returns the clicked view so the caller can check its label.
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).also { it.performClick() }
    // Pops the intent from the queue, so each call uses up one started intent.
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    // In Play Billing's JSON, purchaseState 0 reads as PURCHASED and 4 as PENDING. The signature
    // is left empty.
    private fun purchase(state: Int, acknowledged: Boolean) =
        Purchase("""{"productId":"remove_ads","purchaseState":$state,"acknowledged":$acknowledged}""", "")

    @Test
    fun launchShowsStartScreen() {
        // Also checks that the app runs under the Application subclass.
        assertTrue(app is FireBaseInitializeApp && start().findViewById<View>(R.id.rel_scan).isShown)
    }

    @Test
    fun scanSavesCapturedPageAsPdfAndCancelSavesNothing() {
        val start = start(granted = true)
        click(start, R.id.rel_scan)
        // Passes the intent that the click started on to the scanner.
        val scanner = open(AppScanActivity::class.java, next(start))
        val camera = shadowOf(scanner).nextStartedActivityForResult.intent
        // Writes the photo a camera app would, a 40x60 JPEG, through the URI given in
        // EXTRA_OUTPUT.
        scanner.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, Intent())
        // single() requires exactly one file. ISO_8859_1 maps each byte to one char, so the binary
        // PDF can be searched as text for the image's "/Width 40".
        val pdf = folder.listFiles()!!.single().readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Width 40") && scanner.isFinishing)
        val cancelled = open(AppScanActivity::class.java)
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // After the cancelled scan, the folder still holds only the first PDF.
        assertTrue(cancelled.isFinishing && folder.list()!!.size == 1)
    }

    @Test
    fun pdfListSaysWhenEmptyShowsNewestFirstAndOpensOne() {
        val start = start(granted = true)
        click(start, R.id.rel_pdf)
        val intent = next(start)
        assertTrue(shown(open(PDFListActivity::class.java, intent), R.id.txt_empty))
        // note.txt must be filtered out. Setting old.pdf's time to 1000 ms after the epoch makes
        // it older than new.pdf.
        for (name in listOf("old.pdf", "new.pdf", "note.txt")) File(folder, name).writeText("%PDF")
        File(folder, "old.pdf").setLastModified(1000)
        // Opened again because the list is read only in onCreate.
        val pdfList = open(PDFListActivity::class.java, intent)
        val list = pdfList.findViewById<ListView>(R.id.list_pdf)
        assertEquals(listOf("new.pdf", "old.pdf"), (0 until list.count).map { list.getItemAtPosition(it) })
        shadowOf(list).performItemClick(0)
        assertEquals("application/pdf", next(pdfList).type)
    }

    @Test
    fun permissionIsAskedThenTheActionGoesOnOrSettingsAreOffered() {
        val start = start()
        click(start, R.id.rel_scan)
        assertEquals(READ_MEDIA_IMAGES, shadowOf(start).lastRequestedPermission.requestedPermissions[0])
        // Drops whatever the click queued, so the later next() calls see only what the permission
        // result starts.
        next(start)
        // Both result calls pass empty arrays and differ only in the grant made between them. So
        // the outcome has to come from the permission state at that moment.
        start.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        dialogClick(R.id.dialog_conform_btn_yes)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(start).action)
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        start.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals(AppScanActivity::class.java.name, next(start).component!!.className)
    }

    @Test
    fun infoButtonOpensInfoScreen() {
        val start = start()
        click(start, R.id.btn_info)
        val info = open(InfoActivity::class.java, next(start)).findViewById<FrameLayout>(android.R.id.content)
        // Expects the build's versionName to be 1.0.
        assertEquals("Document Scanner\nVersion 1.0", (info.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun adFreeIconAsksBeforeBuyingAndNothingIsBoughtWithoutPlayStore() {
        // With the Play Store as installer, a tap shows a confirm dialog whose Yes reads
        // "Purchase". With no billing connection, Yes closes the dialog and leaves the flag false.
        val start = start(true)
        click(start, R.id.img_ad_free)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Purchase", (dialogClick(R.id.dialog_conform_btn_yes) as Button).text)
        assertFalse(dialog.isShowing || FireBaseInitializeApp.IsAdPurchased())
        click(start, R.id.img_ad_free)
        dialogClick(R.id.dialog_conform_btn_no)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun purchaseResultsGrantOnlyOwnedRemoveAds() {
        val start = start(true)
        fun grants(code: Int, vararg purchases: Purchase): Boolean {
            start.onPurchasesUpdated(result(code), purchases.toList())
            return FireBaseInitializeApp.IsAdPurchased()
        }
        // Each of the three results must leave the flag false: a cancel, a pending purchase and an
        // unacknowledged one.
        assertFalse(grants(USER_CANCELED) || grants(OK, purchase(4, true)) || grants(OK, purchase(0, false)))
        assertTrue(shown(start, R.id.ad_layout))
        assertTrue(grants(OK, purchase(0, true)))
        assertFalse(shown(start, R.id.ad_layout) || shown(start, R.id.img_ad_free))
        // Clears the flag, so ITEM_ALREADY_OWNED on its own must set it again.
        FastSave.getInstance().saveBoolean("REMOVE_ADS", false)
        assertTrue(grants(ITEM_ALREADY_OWNED))
    }

    @Test
    fun ownedRemoveAdsIsRestoredAtLaunch() {
        // Every call on the client answers its last argument's listener at once with OK, and
        // queries return an acknowledged purchase.
        val client = mock(BillingClient::class.java) {
            when (val listener = it.arguments.last()) {
                is BillingClientStateListener -> listener.onBillingSetupFinished(result(OK))
                is PurchasesResponseListener -> listener.onQueryPurchasesResponse(result(OK), listOf(purchase(0, true)))
            }
            null
        }
        // The builder returns itself for each chained setter and the client from build.
        val builder = mock(BillingClient.Builder::class.java) { if (it.method.name == "build") client else it.mock }
        // The static mock lasts only for the use block, so only the launch inside sees the mocked
        // newBuilder.
        val start = mockStatic(BillingClient::class.java).use {
            it.`when`<BillingClient.Builder> { BillingClient.newBuilder(any()) }.thenReturn(builder)
            start(true)
        }
        assertTrue(FireBaseInitializeApp.IsAdPurchased() && !shown(start, R.id.img_ad_free))
    }

    @Test
    fun bannerAndAdFreeIconFollowNetworkInstallerAndPurchase() {
        assertFalse(shown(start(), R.id.img_ad_free))
        val play = start(true)
        // In these tests the banner is a TextView whose text ends with the ad unit id.
        val banner = play.findViewById<RelativeLayout>(R.id.ad_layout).getChildAt(0) as TextView
        assertTrue(shown(play, R.id.img_ad_free) && banner.text.endsWith(EUGeneralHelper.ad_mob_banner_rectangle_ad_id))
        FastSave.getInstance().saveBoolean("REMOVE_ADS", true)
        val bought = start(true)
        assertFalse(shown(bought, R.id.img_ad_free) || shown(bought, R.id.ad_layout))
        FastSave.getInstance().saveBoolean("REMOVE_ADS", false)
        // With no active network, isOnline is false and the ad-free icon stays hidden.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(shown(start(true), R.id.img_ad_free))
    }

    @Test
    fun backOpensExitScreenForOnlinePlayUsersElseExitDialog() {
        val start = start()
        start.onBackPressed()
        dialogClick(R.id.dialog_conform_btn_no)
        assertFalse(start.isFinishing)
        start.onBackPressed()
        dialogClick(R.id.dialog_conform_btn_yes)
        assertTrue(start.isFinishing)
        val play = start(true)
        play.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the dialog click posted, so the finish has happened before the assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(play.isFinishing)
        // Destroying the activity must clear the static start_activity.
        Robolectric.buildActivity(StartActivity::class.java).setup().destroy()
        assertNull(StartActivity.start_activity)
    }
}
