/*
 * Callback for starting the purchase of the item named by sku.
 */
package com.belletor.meditate.data

interface PurchaseDelegate {
    fun onBuy(sku: String)
}
