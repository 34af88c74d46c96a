package com.belletor.meditate.iap

import com.android.billingclient.api.ConsumeResponseListener
import timber.log.Timber

/**
 * Consume-callback for testing; refreshes the inventory once the SKU is consumed.
 */
internal object ConsumeCallback: ConsumeResponseListener {
    /**
     * The response code is not checked, so the inventory is queried again even when the consume
     * failed.
     */
    override fun onConsumeResponse(responseCode: Int, purchaseToken: String) {
        // Consuming a purchase removes ownership in Play Billing, which lets the test no-ads item
        // be bought again.
        Timber.d("Test no-ads purchase is consumed.")
        Store.instance.queryInventory()
    }
}
