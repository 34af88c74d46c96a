// Stand-in for the Play billing library 1.x API (billing is a service, not rebuilt). It answers
// unpaid: setup succeeds (unless a test set `responseCode` to an error, as on a device without
// billing), the product list holds only what a test's own call put in `products`,
// no purchase is owned, and a launched billing flow ends with USER_CANCELED. Only a test's own
// call to completePurchase() adds a purchase; consumeAsync removes it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * build() here takes a missing listener, where the library throws.
         */
        fun build() = BillingClient(listener).also { lastClient = it }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post { listener.onBillingSetupFinished(responseCode) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = products.filter { it.type == params.skuType && it.sku in params.skusList }
        mainHandler.post { listener.onSkuDetailsResponse(responseCode, if (responseCode == BillingResponse.OK) found else null) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        return Purchase.PurchasesResult(BillingResponse.OK, owned.filter { skuType == SkuType.INAPP })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        mainHandler.post { listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        return BillingResponse.OK
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val removed = owned.removeAll { it.purchaseToken == purchaseToken }
        mainHandler.post {
            listener.onConsumeResponse(if (removed) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED, purchaseToken)
        }
    }

    companion object {
        /** How the billing service answers setup and product queries. */
        var responseCode = BillingResponse.OK
        /** The products the store offers; only a test puts them here. */
        val products = mutableListOf<SkuDetails>()
        /** The purchases the user owns; only completePurchase adds to them. */
        val owned = mutableListOf<Purchase>()
        private var lastClient: BillingClient? = null

        /**
         * The context is ignored here; the library uses it to bind to the Play billing service.
         */
        fun newBuilder(context: Context) = Builder()

        /** A test's own call: the purchase is paid, owned and reported to the app's listener. */
        fun completePurchase(purchase: Purchase) {
            owned.add(purchase)
            lastClient?.listener?.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase))
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(resultCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}

class SkuDetails(val sku: String, val type: String, val title: String, val description: String, val price: String)

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder internal constructor() {
        private var skuType = BillingClient.SkuType.INAPP
        private var skusList = emptyList<String>()

        fun setType(type: String) = apply { skuType = type }

        fun setSkusList(skus: List<String>) = apply { skusList = skus }

        fun build() = SkuDetailsParams(skuType, skusList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {
    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null

        fun setSku(sku: String) = apply { this.sku = sku }

        fun setType(type: String) = apply { skuType = type }

        fun build() = BillingFlowParams(sku, skuType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** A purchase as the store reports it: its JSON and that JSON's signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.optString("orderId")
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}
