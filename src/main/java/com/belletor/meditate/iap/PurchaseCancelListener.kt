/*
 * Click handler that consumes its given purchase through the shared store, after which
 * ConsumeCallback re-queries the inventory.
 */
package com.belletor.meditate.iap

import android.view.View
import com.android.billingclient.api.Purchase

internal class PurchaseCancelListener(private val purchase: Purchase): View.OnClickListener {
    override fun onClick(view: View) {
        Store.instance.cancelPurchase(purchase, ConsumeCallback)
    }
}
