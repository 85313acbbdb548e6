/*
 * Serves as the home screen: it opens the scanner or the PDF list once storage permission is
 * granted, and sells a one-time remove-ads product through Google Play Billing. `action_name`
 * records which button was tapped, so `onRequestPermissionsResult` can finish that action after
 * the system prompt. The billing client is built in `onCreate`, and its connection callback
 * restores any owned purchase. A new purchase goes from the confirm dialog to the product-details
 * query, then to the billing flow, then to `onPurchasesUpdated`, `handlePurchase` and
 * acknowledgement. Each grant path stores the `REMOVE_ADS` flag and hides the ad views, while
 * `onResume` reloads the banner and recomputes whether the ad-free icon is shown.
 */
package com.obmetra.globle.documentscanner

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.espresso.core.internal.deps.guava.collect.ImmutableList
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.appizona.yehiahd.fastsave.FastSave
import com.obmetra.globle.documentscanner.appads.AdNetworkClass
import java.io.File
import rb.exit.nativelibrary.MyExitView

/**
 * Implements `PurchasesUpdatedListener` so that `setListener(this)` in `InAppBillingSetup`
 * delivers every billing-flow result to `onPurchasesUpdated` on this instance.
 */
class StartActivity : AppCompatActivity(), PurchasesUpdatedListener {
    companion object {
        /**
         * Holds the most recently created instance while it lives. The exit dialog on back press
         * receives it.
         */
        var start_activity: AppCompatActivity? = null
    }

    /**
     * Assigned in `onCreate`, while the click handlers and the permission callback call
     * `PermissionClass` companion functions rather than this instance.
     */
    var permissionClass: PermissionClass? = null
    /**
     * Remembers whether "SCAN" or "PDFLIST" started the permission request; while it is still
     * empty, a grant in `onRequestPermissionsResult` opens nothing.
     */
    private var action_name = ""
    var push_animation: Animation? = null
    /**
     * Stays null until `InAppBillingSetup` runs from `onCreate`, and every later use dereferences
     * it with `!!`.
     */
    private var mBillingClient: BillingClient? = null

    lateinit var rel_scan: RelativeLayout
    lateinit var rel_pdf: RelativeLayout
    lateinit var btn_info: ImageView
    lateinit var img_ad_free: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Set on each creation; `onDestroy` clears it only when it still points at this instance.
        start_activity = this
        MyExitView.init(this)

        // Runs before `img_ad_free` is assigned further down, so a billing callback may reach
        // `HideViews` early; that is why `HideViews` looks the view up again itself.
        InAppBillingSetup()
        permissionClass = PermissionClass(this)
        push_animation = AnimationUtils.loadAnimation(this, R.anim.button_push)
        rel_scan = findViewById(R.id.rel_scan)
        rel_pdf = findViewById(R.id.rel_pdf)
        rel_scan.setOnClickListener {
            action_name = "SCAN"
            // With permission, the scanner starts at once; otherwise the request is made and
            // `onRequestPermissionsResult` resumes the same action using `action_name`.
            if (PermissionClass.HasPermission()) {
                AppScanActivity.start(this)
            } else {
                PermissionClass.RequestPermissions()
            }
        }
        rel_pdf.setOnClickListener {
            action_name = "PDFLIST"
            if (PermissionClass.HasPermission()) {
                // Creates the public Documents/<app_name> folder before listing PDFs; the false
                // result of `mkdirs` when the folder already exists is ignored.
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS + File.separator + this.resources.getString(
                        R.string.app_name
                    )
                ).mkdirs()

                startActivity(Intent(this, PDFListActivity::class.java))
            } else {
                PermissionClass.RequestPermissions()
            }
        }

        btn_info = findViewById(R.id.btn_info)
        btn_info.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }
        img_ad_free = findViewById(R.id.img_ad_free)
        img_ad_free.setOnClickListener {
            ConformPurchaseDialog()

        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Asks `PermissionClass` again instead of reading `grantResults`, so the decision depends
        // only on the current permission state.
        if (PermissionClass.HasPermission()) {
            if (action_name.equals("SCAN", ignoreCase = true)) {
                AppScanActivity.start(this)
            } else if (action_name.equals("PDFLIST", ignoreCase = true)) {
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS + File.separator + this.resources.getString(
                        R.string.app_name
                    )
                ).mkdirs()

                startActivity(Intent(this, PDFListActivity::class.java))
            }
        } else {
            // After a denial with no rationale to show, the user is sent to the settings dialog
            // instead of being prompted again.
            if (!PermissionClass.checkRequestPermissionRationale()) {
                PermissionClass.openSettingDialog()
            }
        }
    }


    private fun InAppBillingSetup() {
        val pendingPurchasesParams =
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        // The builder gets pending-purchase support for one-time products, which the billing
        // library requires before a client can be built.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases(pendingPurchasesParams)
            .setListener(this).build()
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }
            // Existing purchases are queried whatever response code the setup returned.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                queryPurchases()
            }
        })
    }

    private fun ConformPurchaseDialog() {
        // Reuses the `dialog_rate` layout and overwrites its header, message and button texts with
        // purchase wording.
        val conformDialog = Dialog(this, R.style.TransparentBackground)
        conformDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        conformDialog.setContentView(R.layout.dialog_rate)
        val btn_yes = conformDialog.findViewById<Button>(R.id.dialog_conform_btn_yes)
        val btn_no = conformDialog.findViewById<Button>(R.id.dialog_conform_btn_no)
        val tv_header = conformDialog.findViewById<TextView>(R.id.dialog_conform_txt_header)
        val tv_msg = conformDialog.findViewById<TextView>(R.id.dialog_conform_txt_message)
        tv_header.text =
                "In-App Purchase"
        tv_msg.text = "With purchasing this item all ads from application will be removed."
        btn_yes.text = "Purchase"
        btn_no.text = "Cancel"

        // Any exception from starting the purchase is printed, and the dialog is dismissed whether
        // or not one occurred.
        btn_yes.setOnClickListener {
            try {
                InAppPurchase()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            conformDialog.dismiss()
        }
        btn_no.setOnClickListener { conformDialog.dismiss() }
        conformDialog.show()
    }

    private fun InAppPurchase() {
        // Asks Play for the details of the single INAPP product `REMOVE_ADS_PRODUCT_ID`.
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(EUGeneralHelper.REMOVE_ADS_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            ).build()
        // The `billingResult` is not checked; the flow launches only for a returned product whose
        // id matches, so an empty list launches nothing.
        mBillingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
                                                                               productDetailsList ->
            for (productDetails in productDetailsList) {
                if (EUGeneralHelper.REMOVE_ADS_PRODUCT_ID == productDetails.productId) {
                    val productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
                    // The outcome of the purchase screen arrives later in onPurchasesUpdated, not
                    // through the response code that this returns.
                    mBillingClient!!.launchBillingFlow(this, billingFlowParams)
                }
            }
        }
    }

    /**
     * Restores the entitlement at startup: each owned INAPP purchase that contains the remove-ads
     * id sets the flag and hides the ads. An empty list changes nothing, and the stored flag is
     * never set back to false here.
     */
    private fun queryPurchases() {
        mBillingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { _, list ->
            if (list.isNotEmpty()) {
                for (purchase in list) {
                    if (purchase.products.contains(EUGeneralHelper.REMOVE_ADS_PRODUCT_ID)) {
                        // Stores the entitlement under the `FastSave` key `REMOVE_ADS`; the same
                        // key is written on every grant path in this class.
                        FastSave.getInstance().saveBoolean("REMOVE_ADS", true)
                        HideViews()
                    }

                }
            }
        }
    }

    /**
     * OK with a non-null list sends each purchase to `handlePurchase`. USER_CANCELED does nothing,
     * ITEM_ALREADY_OWNED grants immediately, and any other code is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            FastSave.getInstance().saveBoolean("REMOVE_ADS", true)
            HideViews()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED purchases are handled; others, such as pending ones, fall through
        // untouched.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val ackPurchaseResponseListener =
                AcknowledgePurchaseResponseListener { billingResult ->
                    Log.e(
                        "result",
                        "" + billingResult.responseCode + "::" + billingResult.debugMessage
                    )
                    // Grants only when Play confirms the acknowledgement; the result is logged
                    // either way.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        FastSave.getInstance().saveBoolean("REMOVE_ADS", true)
                        HideViews()
                    }
                }
            // An unacknowledged purchase is granted after a successful acknowledgement, without
            // checking its product id. An already acknowledged one is granted at once, but only if
            // it contains the remove-ads id.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // Play refunds one-time purchases that are not acknowledged within a limited time,
                // so this call is what makes the purchase stick.
                mBillingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    ackPurchaseResponseListener
                )
            } else {
                // Grant entitlement to the user for item purchase
                if (purchase.products.contains(EUGeneralHelper.REMOVE_ADS_PRODUCT_ID)) {
                    FastSave.getInstance().saveBoolean("REMOVE_ADS", true)
                    HideViews()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the banner and the ad-free icon reflect the
        // latest purchase and connectivity state.
        AdMobConsent()
    }

    private fun AdMobConsent() {
        EUGeneralHelper.is_ad_closed = true
        LoadBannerRectangleAd()
        ShowHideAdFreeIcon()
    }

    /**
     * The icon is visible in one case only: online, a Google Play user, and no ad purchase
     * reported by `FireBaseInitializeApp`. Every other combination hides it. This check does not
     * read the `REMOVE_ADS` flag.
     */
    private fun ShowHideAdFreeIcon() {
        if (EUGeneralClass.isOnline(this)) {
            if (FireBaseInitializeApp.IsGooglePlayUser()) {
                if (FireBaseInitializeApp.IsAdPurchased()) {
                    img_ad_free.visibility = View.GONE
                } else {
                    img_ad_free.visibility = View.VISIBLE
                }
            } else {
                img_ad_free.visibility = View.GONE
            }
        } else {
            img_ad_free.visibility = View.GONE
        }
    }

    private fun LoadBannerRectangleAd() {
        val ad_layout = findViewById<RelativeLayout>(R.id.ad_layout)
        AdNetworkClass.ShowBannerRectangleAd(this, ad_layout)
    }

    private fun HideViews() {
        val ad_layout = findViewById<RelativeLayout>(R.id.ad_layout)
        AdNetworkClass.HideAdLayout(ad_layout)
        // Looked up again here because billing callbacks can run before `onCreate` assigns
        // `img_ad_free`, and reading the `lateinit` field then would throw.
        img_ad_free = findViewById(R.id.img_ad_free)
        img_ad_free.visibility = View.GONE
    }

    /**
     * The exit screen with a banner ad id appears only when no ad purchase is reported, the device
     * is online and the user is a Google Play user. Every other case uses `ExitDialog` with
     * `start_activity`.
     */
    override fun onBackPressed() {
        val is_ad_purchased: Boolean = FireBaseInitializeApp.IsAdPurchased()
        if (!is_ad_purchased) {
            if (EUGeneralClass.isOnline(this)) {
                val is_google_play_user: Boolean = FireBaseInitializeApp.IsGooglePlayUser()
                if (is_google_play_user) {
                    MyExitView.OpenExitScreen(
                        is_ad_purchased,
                        is_google_play_user,
                        EUGeneralHelper.ad_mob_banner_rectangle_ad_id
                    )
                } else {
                    EUGeneralClass.ExitDialog(this, start_activity)
                }
            } else {
                EUGeneralClass.ExitDialog(this, start_activity)
            }
        } else {
            EUGeneralClass.ExitDialog(this, start_activity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older instance being destroyed from clearing the reference a
        // newer instance has already set.
        if (start_activity === this) start_activity = null
    }


}
