/*
 * Backs a list of store offers, one row per SKU detail, showing title, description and the price
 * on a buy button that starts the Store purchase flow. Purchases are looked up by SKU: an owned
 * item swaps the buy button and description for a purchase mark, plus an unverified label when
 * Store has not accepted its order id. Both inputs are copied at construction, so later changes by
 * the caller do not reach the rows.
 */
package com.belletor.meditate.iap

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belletor.meditate.R

class StoreAdapter(private val activity: Activity,
                   storeListings: List<SkuDetails>?,
                   purchases: Map<String, Purchase>): BaseAdapter(), ListAdapter {
    /**
     * A null listing list becomes empty, giving a count of zero rows.
     */
    private val offers: List<SkuDetails> = ArrayList(storeListings ?: ArrayList())
    /**
     * Keyed by SKU and matched against each listing's sku below.
     */
    private val allPurchases: Map<String, Purchase> = HashMap(purchases)

    override fun getCount(): Int {
        return offers.size
    }

    override fun getItem(position: Int): Any {
        return offers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuse the recycled row and its view holder when available
        var rowView = convertView

        val viewHolder: ViewHolder
        // A new row is inflated and its views looked up once; the holder kept in the tag spares
        // later findViewById calls when the row is recycled.
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_store_listing, parent, false)

            viewHolder = ViewHolder()
            viewHolder.title = rowView.findViewById(R.id.skuTitle)
            viewHolder.description = rowView.findViewById(R.id.skuDescr)
            viewHolder.buyBtn = rowView.findViewById(R.id.skuPurchaseBtn)
            viewHolder.cancelBtn = rowView.findViewById(R.id.skuCancelPurchaseBtn)
            viewHolder.purchaseMark = rowView.findViewById(R.id.skuPurchaseMark)
            viewHolder.unverified = rowView.findViewById(R.id.skuUnverified)

            viewHolder.buyBtn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Store.instance.purchase(activity, (getItem(position) as SkuDetails).sku)
                }
            })

            rowView.tag = viewHolder
        } else {
            viewHolder = rowView.tag as ViewHolder
        }

        val listing = getItem(position) as SkuDetails
        // Strips parenthesised runs of letters and spaces, e.g. "Remove ads (Sample App)" becomes
        // "Remove ads " with its trailing space kept.
        viewHolder.title?.text = listing.title.replace("\\([a-zA-Z ]+\\)".toRegex(), "")
        viewHolder.description?.text = listing.description
        viewHolder.buyBtn?.text = listing.price

        val purchase = allPurchases[listing.sku]
        // Each view's visibility is set in both branches because a recycled row may still show the
        // state of another SKU.
        if (purchase == null) {
            viewHolder.buyBtn?.visibility = View.VISIBLE
            viewHolder.cancelBtn?.visibility = View.GONE
            viewHolder.purchaseMark?.visibility = View.GONE
            viewHolder.description?.visibility = View.VISIBLE
            viewHolder.unverified?.visibility = View.GONE
        } else {
            viewHolder.buyBtn?.visibility = View.GONE
            viewHolder.purchaseMark?.visibility = View.VISIBLE
            viewHolder.description?.visibility = View.GONE
            // Shown while Store holds no accepted verification for this order id, including before
            // any verification has finished.
            viewHolder.unverified?.visibility =
                    if (Store.instance.isVerifiedPurchase(purchase.orderId)) View.GONE else View.VISIBLE
            viewHolder.cancelBtn?.visibility = View.GONE
        }

        // Non-null here, since either convertView or the inflated row was assigned.
        return rowView!!
    }

    private class ViewHolder {
        var title: TextView? = null
        var description: TextView? = null
        var buyBtn: Button? = null
        var cancelBtn: Button? = null
        var purchaseMark: ImageView? = null
        var unverified: TextView? = null
    }
}
