/*
 * Shows in-app purchase products in a list and reacts to billing callbacks from the shared Store
 * singleton, which it observes from onActivityCreated until onDestroy. Each resume asks Store to
 * query inventory, and onQueryInventory then builds a StoreAdapter from the returned SkuDetails
 * and a map from SKU to owned Purchase, filled only after Store reports the purchases verified.
 * Non-zero codes from setup, query or purchase are logged and shown through displayBillingError
 * when the view still exists. A successful setup or purchase starts a new inventory query, so the
 * list is rebuilt after each change.
 */
package com.belletor.meditate.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R
import com.belletor.meditate.displayBillingError
import com.belletor.meditate.iap.Store
import com.belletor.meditate.iap.StoreAdapter
import timber.log.Timber

/**
 * [ListFragment] implementation for displaying/processing In-app purchases.
 *
 * Activities supporting this fragment must extend AppCompatActivity.
 */
class StoreFragment : ListFragment(), Store.StoreObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        (activity as HomeActivity?)?.setAdViewBackgroundColor(R.color.windowBackground)

        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pairs with the unregister in onDestroy; callbacks can arrive after the view is
        // destroyed, hence the null checks on view in each handler.
        Store.instance.registerObserver(this)
    }

    override fun onResume() {
        super.onResume()
        MSAnalytics.setScreenName(activity!!, "Store")
        val activity = activity as AppCompatActivity?
        val ab = activity?.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setTitle(R.string.title_store)
        try {
            // An IllegalStateException is treated as the store being unavailable: the list's empty
            // view shows an error text and the menu is rebuilt so the restore item's enabled state
            // is read again.
            Store.instance.queryInventory()
        } catch (e: IllegalStateException) {
            // Store is unavailable
            val emptyText = listView.emptyView.findViewById<TextView>(R.id.empty_text)!!
            emptyText.setText(R.string.err_store_unavailable)
            activity?.invalidateOptionsMenu()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop observing store events
        Store.instance.unregisterObserver(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_store, menu)
        super.onCreateOptionsMenu(menu, inflater)
        val restore = menu.findItem(R.id.action_restore)
        // Enabled state is read only when the menu is created, so it changes only after the menu
        // is invalidated.
        restore?.isEnabled = Store.instance.didSetupStore()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_restore -> {
                // The dialog cannot be cancelled, so the user must answer; yes re-runs
                // queryInventory, which reloads purchases through onQueryInventory.
                AlertDialog.Builder(activity!!).setTitle(R.string.title_iap_restore).setMessage(
                        R.string.msg_iap_restore).setPositiveButton(android.R.string.yes
                ) { dialog, _ ->
                    dialog.dismiss()
                    Store.instance.queryInventory()
                }.setNegativeButton(android.R.string.no
                ) { dialog, _ -> dialog.dismiss() }.setCancelable(false).show()
                true
            }
            android.R.id.home -> {
                // Return to the HomeActivity fragment container
                activity?.supportFragmentManager?.popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSetupFinishedListener(result: Int) {
        // The code treats 0 as success and every other code as a setup failure.
        if (result == 0) {
            Store.instance.queryInventory()
        } else {
            Timber.e("Problem setting up In-app Billing: (code: %d)", result)
            val v = view
            if (v != null) {
                displayBillingError(v.findViewById<View>(R.id.container)!!)
            }
        }
    }

    override fun onQueryInventory(result: Int, inventory: List<SkuDetails>?) {
        if (result != 0) {
            Timber.e("Failed to query inventory (code: %d)", result)
            val v = view
            if (v != null) {
                displayBillingError(v.findViewById<View>(R.id.container)!!)
            }
            return
        }
        val purchases = Store.instance.allPurchases()
        val localPurchasesMap = HashMap<String, Purchase>()
        // Without purchases the adapter gets an empty map straight away; the activity check skips
        // the update if the fragment is detached.
        if (purchases == null) {
            val activity = activity ?: return
            listView.adapter = StoreAdapter(activity, inventory, localPurchasesMap)
        } else {
            // Verify purchases
            Store.instance.verifyPurchases(purchases, object : Store.PurchaseVerificationListener {
                // Verification may call back off the main thread, so the map and adapter are built
                // on the UI thread; duplicate SKUs keep the last purchase.
                override fun onPurchaseVerified() {
                    val activity = activity ?: return
                    activity.runOnUiThread {
                        for (p in purchases) {
                            localPurchasesMap[p.sku] = p
                        }
                        // The activity is checked again inside the runnable because the fragment
                        // may detach before it runs.
                        this@StoreFragment.activity?.let {
                            listView.adapter = StoreAdapter(it, inventory, localPurchasesMap)
                        }
                    }
                }
            })
        }
    }

    override fun onPurchase(result: Int, purchases: List<Purchase>?) {
        if (result != 0) {
            Timber.e("Problem while purchasing (code: %d)", result)
            val v = view
            if (v != null) {
                displayBillingError(v.findViewById<View>(R.id.container)!!)
            }
            return
        }
        purchases?.get(0)
        // A new query after a purchase lets onQueryInventory rebuild the list with the new
        // purchase included.
        Store.instance.queryInventory()
    }

    companion object {

        val TAG: String? = StoreFragment::class.java.canonicalName
    }
}
