/*
 * Handles a SKU details query result for BuyWithGooglePlayFragment as a function object. On an OK
 * result, it appends one unselected Content row per SKU to the fragment's subscriptionItems, in
 * Play's order and without headers. It then attaches a new adapter and shows or hides the continue
 * button.
 */
package z.adv.buy.google_play

import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

import org.slf4j.LoggerFactory

import z.adv.R

internal class QuerySkuDetailsCallback(private val fragment: BuyWithGooglePlayFragment)
    : (BillingResult?, MutableList<SkuDetails>?) -> Unit
{
    override operator fun invoke(billingResult: BillingResult?, skuDetails: MutableList<SkuDetails>?) {
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK)
            // A null or non-OK result logs the code and leaves the list and view unchanged.
            return log.error("playBilling.querySkuDetailsAsync not ok " + billingResult?.responseCode)

        var actualSkuDetails = skuDetails ?: mutableListOf()


        // Populate the recyclerview.

        // Create content items.
        if (actualSkuDetails.isNotEmpty()) {
            // Rows are added after whatever the list already holds; nothing is cleared first.
            for (skuDet in actualSkuDetails) {
                val skuDetailsType = SubscriptionItem.SubscriptionItemType.NONE
                fragment.subscriptionItems.add(SubscriptionItem.Content(skuDet, skuDetailsType))
            }
        }

        fragment.requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).run {
            adapter = SubscriptionsRecyclerAdapter(fragment.subscriptionItems, fragment::onSubscriptionItemClicked)
        }

        // An empty result hides the continue button.
        if (actualSkuDetails.isEmpty())
            fragment.requireView().findViewById<AppCompatButton>(R.id.continueButton).visibility = View.GONE
        else
            fragment.requireView().findViewById<AppCompatButton>(R.id.continueButton).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Logs under the fragment's class name, not this class's.
         */
        private val log = LoggerFactory.getLogger(BuyWithGooglePlayFragment::class.java.name)
    }
}
