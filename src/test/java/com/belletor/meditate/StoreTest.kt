/*
 * Checks the in-app store against the billing stub and a local purchase verification server.
 * Before each test the stub's shared lists and response code are reset, one ad-free product is
 * offered, and Store is pointed at the server before AppRun starts. The tests then open the store,
 * buy, restore or verify, and check the row's button, owned mark and unverified mark. They also
 * check the error snackbar and the ad banner's rebuild and removal. Verification answers on
 * another thread, so idleUntil polls the main looper.
 */
package com.belletor.meditate

import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belletor.meditate.fragment.HomeFragment
import com.belletor.meditate.fragment.StoreFragment
import com.belletor.meditate.iap.Store
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import verification.VerificationServer

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private lateinit var run: AppRun
    /**
     * Each test makes its own server, which tearDown stops after the run is closed.
     */
    private val server = VerificationServer()
    private val activity get() = run.activity
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.container_fragment)
    private val list get() = activity.findViewById<ListView>(android.R.id.list)!!
    private val row get() = list.getChildAt(0)

    @Before
    fun setUp() {
        // The stub keeps these in its companion object, so they outlive a test and must be reset
        // before the next AppRun reads them.
        BillingClient.responseCode = 0
        BillingClient.products.clear()
        BillingClient.owned.clear()
        BillingClient.products.add(SkuDetails(Store.SKU_ADFREE, BillingClient.SkuType.INAPP,
                "Remove ads (Meditate Simply)", "No more banner", "$1.99"))
        // Set before AppRun so the app's verification calls go to this test's server.
        Store.PLAY_PURCHASE_VERIFICATION_URI = server.url
        run = AppRun()
    }

    @After
    fun tearDown() {
        run.close()
        server.stop()
    }

    /**
     * The stub reads orderId, productId and purchaseToken from this JSON; the token is derived
     * from the order id so each purchase has a distinct one.
     */
    private fun purchase(orderId: String) = Purchase(
            """{"orderId":"$orderId","productId":"${Store.SKU_ADFREE}","purchaseToken":"token-$orderId"}""", "signature")

    /** Runs the main looper until [done], while the verification call answers on its own thread. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 500 rounds of idle plus 10 ms sleep, about five seconds, before the test fails.
        repeat(500) {
            run.idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun openStore() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(activity).clickMenuItem(R.id.action_store)
        run.idle()
        assertTrue(screen is StoreFragment)
    }

    private fun text(id: Int) = row.findViewById<TextView>(id)!!.text.toString()

    private fun visible(id: Int) = row.findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun storeNeedsPlayServices() {
        shadowOf(activity).clickMenuItem(R.id.action_store)
        run.idle()
        // With no Play services package installed, opening the store shows a dialog and the
        // container keeps the home fragment.
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        assertTrue(screen is HomeFragment)
    }

    @Test
    fun storeListsProductsAndBuyingUnpaidOwnsNothing() {
        openStore()
        assertEquals("Store", FirebaseAnalytics.getInstance(activity).currentScreen)
        assertEquals(1, list.adapter.count)
        // The stub's title "Remove ads (Meditate Simply)" is expected on screen as "Remove ads ",
        // with the trailing space.
        assertEquals("Remove ads ", text(R.id.skuTitle))
        assertEquals("No more banner", text(R.id.skuDescr))
        assertEquals("$1.99", text(R.id.skuPurchaseBtn))
        assertTrue(!visible(R.id.skuPurchaseMark) && !visible(R.id.skuUnverified))

        // The stub's billing flow always ends with USER_CANCELED, so the click adds no purchase
        // and the buy button stays.
        row.findViewById<View>(R.id.skuPurchaseBtn)!!.performClick()
        run.idle()
        assertTrue(BillingClient.owned.isEmpty())
        assertTrue(visible(R.id.skuPurchaseBtn))
    }

    @Test
    fun paidPurchaseIsVerifiedAndShownOwned() {
        openStore()
        // Marking the order valid first means the verification call, started once the purchase is
        // reported, comes back positive.
        server.markValid("GPA.1")
        // completePurchase adds the purchase to owned and reports it to the listener of the last
        // BillingClient built, the one the app holds.
        BillingClient.completePurchase(purchase("GPA.1"))
        idleUntil { visible(R.id.skuPurchaseMark) }
        assertTrue(!visible(R.id.skuPurchaseBtn) && !visible(R.id.skuUnverified))
    }

    @Test
    fun restoreQueriesPurchasesAgainAndMarksUnverifiedOnes() {
        openStore()
        val restore = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_restore)
        assertTrue(restore.isEnabled)
        // Owned but never marked valid on the server, so after restoring it should show both the
        // owned mark and the unverified mark.
        BillingClient.owned.add(purchase("GPA.2"))
        shadowOf(activity).clickMenuItem(R.id.action_restore)
        run.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { visible(R.id.skuPurchaseMark) }
        assertTrue(visible(R.id.skuUnverified))
    }

    @Test
    fun verificationMarksEachOrderByTheServersAnswer() {
        // Calls Store.instance directly, without opening the store; only GPA.3 is known to the
        // server, so GPA.4 should come back unverified.
        server.markValid("GPA.3")
        var answered = false
        Store.instance.verifyPurchases(listOf(purchase("GPA.3"), purchase("GPA.4")), object : Store.PurchaseVerificationListener {
            override fun onPurchaseVerified() {
                answered = true
            }
        })
        idleUntil { answered }
        assertTrue(Store.instance.isVerifiedPurchase("GPA.3"))
        assertTrue(!Store.instance.isVerifiedPurchase("GPA.4"))
    }

    @Test
    fun billingErrorShowsRedSnackbar() {
        // A non-OK code makes the stub's setup callback and product query report that code, which
        // the store shows as a sign-in error.
        BillingClient.responseCode = 3
        openStore()
        val snackbarText = activity.findViewById<TextView>(R.id.snackbar_text)!!
        assertEquals(activity.getString(R.string.err_google_play_signin), snackbarText.text.toString())
        // The snackbar's text sits two levels below the view whose background carries the colour.
        assertEquals(0xffef5350.toInt(), ((snackbarText.parent.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun adBannerGoesOnceAdFreeIsOwnedAndIsRebuiltOnRotation() {
        val banner = activity.findViewById<AdView>(R.id.adView)!!
        assertNotNull(banner.lastRequest)
        // Rotation recreates the activity, so a new AdView is inflated and asked to load again.
        run.controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        run.idle()
        val rebuilt = activity.findViewById<AdView>(R.id.adView)!!
        assertNotSame(banner, rebuilt)
        assertNotNull(rebuilt.lastRequest)

        // Added straight to owned, not through completePurchase, and not marked valid on the
        // server; only the pause and resume should make the app see it.
        BillingClient.owned.add(purchase("GPA.5"))
        run.controller.pause().resume()
        run.idle()
        assertEquals(View.GONE, activity.findViewById<AdView>(R.id.adView)!!.visibility)
    }
}
