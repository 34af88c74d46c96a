/*
 * Main screen that hosts HomeFragment, shows a banner ad unless the ad-free product is purchased,
 * and follows billing state as a Store observer. It registers with Store in onCreate and
 * unregisters in onDestroy. Billing setup results, inventory results and configuration changes all
 * lead to checkRemoveAdsPurchase, which either hides the AdView or loads an ad into it. The banner
 * color is kept in adViewBkgColor so that an AdView rebuilt after rotation keeps the color a
 * fragment last set.
 */
package com.belletor.meditate

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.admob.AdMobExtras
import com.belletor.meditate.fragment.HomeFragment
import com.belletor.meditate.iap.Store

import timber.log.Timber

import org.codechimp.apprater.AppRater

class HomeActivity : AppCompatActivity(), Store.StoreObserver {

    /**
     * Holds a color resource ID, not an ARGB value, and is resolved through ContextCompat.getColor
     * wherever it is applied.
     */
    private var adViewBkgColor = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the window and the inflated views
        // use it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Counts this launch toward the rating prompt; after the user picks remind-later, the
        // thresholds become 15 days and 45 launches.
        AppRater.app_launched(this)
        AppRater.setNumDaysForRemindLater(15)
        AppRater.setNumLaunchesForRemindLater(45)

        // Registered before the purchase check so that Store's setup and inventory callbacks reach
        // this activity; onDestroy removes it again.
        Store.instance.registerObserver(this)

        adViewBkgColor = R.color.chakra_crown
        checkRemoveAdsPurchase()

        // replace swaps out any HomeFragment restored from saved state instead of stacking a
        // second one on top.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container_fragment, HomeFragment(), HomeFragment.TAG)
                .commit()
    }


    override fun onResume() {
        super.onResume()
        // Store signals that it is not ready with IllegalStateException; once setup succeeds,
        // onSetupFinishedListener runs the query itself.
        try {
            Store.instance.queryInventory()
        }
        catch (e: IllegalStateException) {
            Timber.i("Store not yet initialized, skipping query...")
        }
    }


    /**
     * A media key from RemoteControlReceiver reaches the running screen here; HomeFragment reads
     * its extra on resume.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }


    override fun onDestroy() {
        Store.instance.unregisterObserver(this)
        super.onDestroy()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This activity handles the configuration change itself, so the banner is rebuilt for the
        // new width. The purchase check then runs again and may hide the banner.
        rebuildAdOnConfigChange()
        checkRemoveAdsPurchase()
    }


    override fun onBackPressed() {
        val fmgr = supportFragmentManager
        // Pops fragments pushed over HomeFragment one at a time; Back leaves the activity only
        // when the back stack is empty.
        if (fmgr.backStackEntryCount != 0) {
            fmgr.popBackStack()
        }
        else {
            super.onBackPressed()
        }
    }


    /**
     * Takes a color resource ID and stores it so that rebuildAdOnConfigChange reuses it; if the
     * layout has no AdView, only the stored value changes.
     */
    fun setAdViewBackgroundColor(newBackgroundColor: Int) {
        adViewBkgColor = newBackgroundColor
        findViewById<AdView?>(R.id.adView)?.setBackgroundColor(ContextCompat.getColor(this, adViewBkgColor))
    }


    private fun checkRemoveAdsPurchase() {
        val adView = findViewById<AdView?>(R.id.adView)
        // Layouts that contain no adView skip ads entirely.
        if (adView != null) {
            if (Store.instance.isPurchased("com.belletor.meditate.iap.adfree")) {
                adView.visibility = View.GONE
            }
            else {
                adView.loadAd(buildAdRequest())
            }
        }
    }


    /**
     * Passes the keyword string from resources to AdMob as network extras.
     */
    private fun buildAdRequest(): AdRequest {
        val extras = Bundle()
        extras.putString("keywords", resources.getString(R.string.admob_keywords))
        return AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addNetworkExtras(AdMobExtras(extras))
                .build()
    }


    private fun rebuildAdOnConfigChange() {
        // Replaces the banner with a new SMART_BANNER AdView at the same position and with the
        // same layout params, and destroys the old one to release its resources. Unlike
        // checkRemoveAdsPurchase, this requires the adView to exist and its parent to be a
        // RelativeLayout.
        val oldAdView = findViewById<AdView>(R.id.adView)!!
        val parent = oldAdView.parent as RelativeLayout
        val lp = oldAdView.layoutParams
        parent.removeView(oldAdView)
        oldAdView.destroy()

        val adView = AdView(this)
        adView.id = R.id.adView
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = getString(R.string.admob_unit_id)
        adView.setBackgroundColor(ContextCompat.getColor(this, adViewBkgColor))
        parent.addView(adView, lp)
        adView.loadAd(buildAdRequest())
    }


    override fun onSetupFinishedListener(result: Int) {
        // 0 means billing setup succeeded
        if (result == 0) {
            Store.instance.queryInventory()
        }
        else {
            Timber.e("Problem setting up In-app Billing: (code: %d)", result)
        }
        // Runs in both branches so that the banner state is settled even when billing setup fails.
        checkRemoveAdsPurchase()
    }


    override fun onQueryInventory(result: Int, inventory: List<SkuDetails>?) {
        checkRemoveAdsPurchase()
    }


    /**
     * Left empty, because this screen reacts only to setup and inventory callbacks.
     */
    override fun onPurchase(result: Int, purchases: List<Purchase>?) { }


    fun onTwitterClick(target: View?) {
        // Hands the URL from resources to whichever app handles ACTION_VIEW.
        with(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_twitter)))) {
            startActivity(this)
        }
    }


    fun onFacebookClick(target: View?) {
        with(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_fb)))) {
            startActivity(this)
        }
    }
}
