/*
 * Wraps one Play billing client: it connects it, asks for the ad-free SKU's details, reads owned
 * purchases, launches the buy flow and consumes purchases. Setup codes, inventory answers and
 * purchase updates are passed to every registered StoreObserver. New purchases are first posted as
 * JSON to a verification server; the order ids it accepts are kept in memory and read back through
 * isVerifiedPurchase, and observers hear of a purchase only from the verification listener. with
 * must be called first, since every billing call goes through the client it creates.
 */
package com.belletor.meditate.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Manages the in-app purchases available on the store. We only have one sku
 * right now.
 */
class Store private constructor() : PurchasesUpdatedListener {
    /**
     * Null until with is called; until then every method reaching the client through a safe call
     * does nothing, returns false or returns null.
     */
    private var billingClient: BillingClient? = null

    /**
     * A set, so registering the same observer twice still notifies it once; notification order
     * follows the hash set, not registration order.
     */
    private var observers: MutableSet<StoreObserver> = HashSet()

    // Order ids of purchases the verification server accepted; updated with
    // every verification result.
    private var verifiedPurchases: MutableSet<String> = HashSet()

    /**
     * Receives the result of startConnection; only code 0 marks the store as set up, other codes
     * are just logged, and every observer gets the raw code either way.
     */
    private val billingClientStateListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(resultCode: Int) {
            when (resultCode) {
                0 -> didSetupStore = true
                5 -> Timber.e("Invalid arguments provided to the API. This error can " +
                    "also indicate that the application was not correctly signed or " +
                    "properly set up for In-app Billing in Google Play, or does not " +
                    "have the necessary permissions in its manifest")
                3 -> Timber.e("Billing API version is not supported for the type requested")
                -2 -> Timber.e("Requested feature is not supported by Play Store on the current device.")
                2 -> Timber.e("Network connection is down")
                else -> Timber.e("Something went wrong trying to setup In-App Billing! ")
            }

            for (observer in observers) {
                observer.onSetupFinishedListener(resultCode)
            }
        }

        // Does nothing on disconnect, so didSetupStore keeps its value and no reconnect is
        // started.
        override fun onBillingServiceDisconnected() {
        }
    }

    /**
     * Forwards each SKU details answer, a null list included, unchanged to every observer;
     * queryInventory is the only caller that uses it.
     */
    private val skuDetailsResponseListener: SkuDetailsResponseListener = object : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(responseCode: Int, skuDetails: List<SkuDetails>?) {
            for (observer in observers) {
                observer.onQueryInventory(responseCode, skuDetails)
            }
        }
    }

    private var didSetupStore: Boolean = false

    /**
     * Initialize store setting up within given context.
     * @param context to create the billing client with
     */
    fun with(context: Context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build()
        billingClient?.startConnection(billingClientStateListener)
    }

    /**
     * Register observer to store to get in-app purchase event.
     * @param observer to register
     */
    fun registerObserver(observer: StoreObserver) {
        observers.add(observer)
    }

    /**
     * Remove a registered observer from store queue.
     * @param observer to be removed
     */
    fun unregisterObserver(observer: StoreObserver) {
        observers.remove(observer)
    }

    /**
     * Asks only for the ad-free SKU of in-app type; the answer arrives asynchronously through
     * skuDetailsResponseListener, not as a return value.
     */
    fun queryInventory() {
        val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(listOf(SKU_ADFREE))
                .build()

        billingClient?.querySkuDetailsAsync(params, skuDetailsResponseListener)
    }

    fun didSetupStore(): Boolean {
        return didSetupStore
    }

    /**
     * Check if user has already purchased the sku to avoid offering them
     * to purchase again.
     * @param sku the SKU as defined in Google Play Store
     * @return true if user bought the item
     */
    fun isPurchased(sku: String): Boolean {
        // A null result means with was never called, which gives false just like a non-zero
        // response code.
        val result = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        if (result != null) {
            if (result.responseCode == 0) {
                for (purchase in result.purchasesList) {
                    // The match ignores case, so "ABC" and "abc" count as the same item.
                    if (sku.equals(purchase.sku, true)) {
                        return true
                    }
                }
            } else {
                Timber.e("Problem occurred while retrieving purchases (code: %d)",
                        result.responseCode)
            }
        }

        return false
    }

    /**
     * Returns null only when no client exists; otherwise hands back the purchase list without
     * checking the response code.
     */
    fun allPurchases(): List<Purchase>? {
        val result = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        if (result != null) {
            return result.purchasesList
        }

        return null
    }

    /**
     * Initiate a in-app purchase flow for a store product SKU.
     * @param activity to start the purchase flow for
     * @param sku to buy via the purchase flow
     */
    internal fun purchase(activity: Activity, sku: String) {
        val responseCode = billingClient?.launchBillingFlow(activity,
                BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build())
        // responseCode is null when with was never called; that case is logged like any non-zero
        // code.
        if (responseCode == null || responseCode != 0) {
            Timber.e("Failed launching In-App purchase flow (code: %d)", responseCode)
        }
    }

    /**
     * Check if a purchase was already verified.
     * @param orderId of the purchase
     * @return true if purchase was verified by the validation server
     */
    internal fun isVerifiedPurchase(orderId: String): Boolean {
        return verifiedPurchases.contains(orderId)
    }

    /**
     * Verify purchases via the purchase validation server.
     * @param purchases to verify
     * @param listener called when done
     */
    fun verifyPurchases(purchases: List<Purchase>, listener: PurchaseVerificationListener) {
        // Also guards the JSON building below: with no purchases, dropping the last character
        // would remove the opening bracket and send just "]".
        if (purchases.isEmpty()) {
            listener.onPurchaseVerified()
            return
        }


        val client = OkHttpClient()

        // Builds the JSON array by hand, each purchase becoming an object followed by a comma.
        val json = StringBuilder().append("[")
        for (purchase in purchases) {
            // The receipt is the purchase's own JSON, so its quotes are escaped to embed it as a
            // string value; the application id is fixed.
            val purchaseData = String.format(Locale.ENGLISH, "{\"orderId\": \"%s\", \"applicationId\": \"%s\", \"receipt\": \"%s\", \"signature\": \"%s\"},",
                    purchase.orderId,
                    "com.belletor.meditate",
                    purchase.originalJson.replace("\"", "\\\""),
                    purchase.signature)

            json.append(purchaseData)
        }
        // Swaps the trailing comma for the closing bracket, e.g. "[{a},{b}," becomes "[{a},{b}]".
        json.replace(json.length - 1, json.length, "").append("]")

        val requestBody = RequestBody
                .create(MediaType.parse("application/json"), json.toString())

        val request = Request.Builder()
                .url(PLAY_PURCHASE_VERIFICATION_URI)
                .post(requestBody)
                .build()

        // Runs asynchronously, so verifyPurchases returns before the server answers and the
        // listener fires later from OkHttp's callback.
        val call = client.newCall(request)
        call.enqueue(object: Callback {
            // A network failure leaves verifiedPurchases untouched but still calls the listener.
            override fun onFailure(call: Call, e: IOException) {
                listener.onPurchaseVerified()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) {
                        // A successful reply is read as a JSON array of objects, each with orderId
                        // and isValid.
                        val purchases = JSONArray(response.body()?.string())

                        for (i in 0 until purchases.length()) {
                            val purchaseResult = purchases.getJSONObject(i)
                            Timber.i("Purchase %s verified? %s",
                                    purchaseResult.getString("orderId"),
                                    "${purchaseResult.getBoolean("isValid")}")

                            // An order rejected now is removed even if an earlier reply accepted
                            // it, so the set follows the latest answer for each order.
                            if (purchaseResult.getBoolean("isValid")) {
                                verifiedPurchases.add(purchaseResult.getString("orderId"))
                            } else {
                                verifiedPurchases.remove(purchaseResult.getString("orderId"))
                            }
                        }

                        listener.onPurchaseVerified()
                    } else {
                        // An error body is read as a JSON object whose message field is logged;
                        // the listener still fires, so observers are told without any order
                        // becoming verified.
                        val `object` = JSONObject("${response.body()?.string()}")
                        Timber.e("Purchase failed verification: %s", `object`.optString("message"))
                        listener.onPurchaseVerified()
                    }
                } catch (e: JSONException) {
                    // Parsing stops at the first malformed entry, so entries before it keep their
                    // updates, and the listener is not called on this path.
                    Timber.e("Could not verify purchase: %s", e.localizedMessage)
                }
            }
        })
    }

    /**
     * Called by the billing client after a buy flow; only code 0 with a non-null list goes on to
     * verification.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode != 0) {
            Timber.e("Purchase update failed! (code: %d)", responseCode)
            return
        }

        if (purchases == null) {
            Timber.e("No purchases happened! This is not expected")
            return
        }

        verifyPurchases(purchases, object: PurchaseVerificationListener {
            override fun onPurchaseVerified() {
                for (observer in observers) {
                    // Passes the code, which is 0 here, and the full purchase list whatever the
                    // server said; verification status is read separately through
                    // isVerifiedPurchase.
                    observer.onPurchase(responseCode, purchases)
                }
            }
        })
    }

    /**
     * Consumes the purchase by its token so the SKU can be bought again; the result goes only to
     * the passed listener, not to observers.
     */
    fun cancelPurchase(purchase: Purchase, onConsumeResponseListener: ConsumeResponseListener) {
        billingClient?.consumeAsync(purchase.purchaseToken, onConsumeResponseListener)
    }

    /**
     * Receives the store's setup, inventory and purchase events.
     */
    interface StoreObserver {
        fun onSetupFinishedListener(result: Int)
        fun onQueryInventory(result: Int, inventory: List<SkuDetails>?)
        fun onPurchase(result: Int, purchases: List<Purchase>?)
    }

    /**
     * Signals that a verification round ended, carrying no result; verifyPurchases calls it on
     * empty input, network failure and both server replies.
     */
    interface PurchaseVerificationListener {
        fun onPurchaseVerified()
    }

    companion object {
        // A setting, so that a run or test can point it at another server.
        var PLAY_PURCHASE_VERIFICATION_URI = "https://verification.example/v1/verifications"

        const val SKU_ADFREE = "com.belletor.meditate.iap.adfree"

        /**
         * Built lazily on first access; with the private constructor, all callers share this one
         * Store, its observers and its verified set.
         */
        val instance: Store by lazy { Holder.store }
    }

    private object Holder {
        val store = Store()
    }
}
