/*
 * Shows the in-app products the server offers, lets the user pick one, and starts a Google Play
 * purchase for it. On start the fragment subscribes to the realtime API and asks for store
 * options. The reply's SKU ids go to the Play billing wrapper, whose callback orders the returned
 * SkuDetails, groups them under headers and fills subscriptionItems, the list shared by the
 * adapter and the click handlers. Tapping a row marks it SELECTED, and the continue button
 * launches the billing flow for that row and reports an initiate-checkout event to the analytics
 * SDKs. The API listener is attached from onStart to onStop.
 */
package z.adv.buy.google_play

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.yandex.metrica.YandexMetrica

import org.json.JSONObject
import org.slf4j.LoggerFactory

import java.util.Locale

import z.adv.R
import z.adv.app
import z.adv.playBilling
import z.adv.ifAppsflyerSdk
import z.adv.ifFbSdk
import z.adv.makeShowOrGone
import z.adv.srv.Api

class BuyWithGooglePlayFragment : Fragment(R.layout.fragment_buy_with_google_play) {
    /**
     * Rows for the RecyclerView, mixing Header and Content items. The list is rebuilt on each
     * store-options reply, and onSubscriptionItemClicked keeps at most one Content row SELECTED.
     * It is internal, and QuerySkuDetailsCallback appends to it too.
     */
    internal var subscriptionItems = mutableListOf<SubscriptionItem>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the layout manager is set here; the adapter is attached once SKU details arrive.
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).run {
            layoutManager = LinearLayoutManager(this@BuyWithGooglePlayFragment.context)
        }

        requireView().findViewById<AppCompatButton>(R.id.continueButton)
            .run {
                text = this@BuyWithGooglePlayFragment.resources.getString(R.string.buy_subscription)
            }

        // Does nothing when no row is SELECTED; otherwise starts billing with that row's
        // SkuDetails.
        requireView().findViewById<AppCompatButton>(R.id.continueButton)
            .setOnClickListener {
                subscriptionItems.find { it is SubscriptionItem.Content && it.type == SubscriptionItem.SubscriptionItemType.SELECTED }
                    ?.let { it as SubscriptionItem.Content }
                    ?.let { launchBillingFlow(it.skuDetails) }
            }

    }

    override fun onStart() {
        super.onStart()

        // Shown here and hidden again at the end of onApiMessage, after whatever message arrives
        // first.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).makeShowOrGone(true)

        // The handler is registered before the request is sent, so the reply is handled even if it
        // arrives at once; onStop removes it again.
        app.rtmApi.onMessage.plusAssign(::onApiMessage)
        app.rtmApi.send(Api.ApiCmdCode.CmdCsGetStoreOptions, Api.CsGetStoreOptions.newBuilder().build())
    }

    override fun onStop() {
        super.onStop()

        // No messages are handled between onStop and the next onStart.
        app.rtmApi.onMessage.minusAssign(::onApiMessage)
    }

    /**
     * Only ScGetStoreOptionsRsp is acted on; any other message type still hides the progress bar
     * below.
     */
    private fun onApiMessage(m: Any) {
        when (m) {
            is Api.ScGetStoreOptionsRsp -> {
                // The server's product SKUs are queried as one-time INAPP products.
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(m.productsList.map{it.sku.toString()})
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
                // The callback does all of the ordering, grouping and adapter setup for the reply.
                playBilling.querySkuDetailsAsync(params, lifecycle) { billingResult, skuDetails ->
                    if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        // A failed or null result only logs; the current list and adapter stay as
                        // they were.
                        log.error("playBilling.querySkuDetailsAsync not ok " + billingResult?.responseCode)
                        return@querySkuDetailsAsync
                    }

                    // Order products.
                    // (1) By price.
                    // (2) If price same then by duration.
                    var actualSkuDetailsList = skuDetails ?: mutableListOf()
                    // One label per distinct key, used in order: the i-th group of equal keys gets
                    // headerNames[i].
                    val headerNames =
                        listOf("Game limit 0.1/0.2", "Game limit 0.3/0.6", "Game limit 0.5/1", "Game limit 1/2", "Game limit 2/4", "Game limit 3/6", "Game limit 5/10", "Game limit 10/20")
                    if (actualSkuDetailsList.size > 1) {
                        // Sorts the returned list in place by the first number of the productId
                        // suffix, parsed from the JSON between the first { and the last }. For a
                        // productId ending in .10_20, the suffix splits into 10 and 20, division
                        // by 100 gives 0.1 and 0.2, and 0.1 is the key. sortBy is stable, so equal
                        // keys keep Play's order.
                        actualSkuDetailsList.sortBy { skuDetails ->
                            (JSONObject(
                                skuDetails.originalJson.substring(
                                    skuDetails.originalJson.indexOf("{"),
                                    skuDetails.originalJson.lastIndexOf("}") + 1
                                )
                            ).getString("productId")
                                .substringAfterLast(".").split("_").map { it.toDouble()/100 })[0]
                        }
                    }
                    // Groups SKUs by that key. mutableMapOf keeps insertion order, so the groups
                    // come out in ascending key order.
                    val dict = mutableMapOf<Double, MutableList<SkuDetails>>()
                    actualSkuDetailsList.forEach{ skuDetails ->
                        val price = JSONObject(
                            skuDetails.originalJson.substring(
                                skuDetails.originalJson.indexOf("{"),
                                skuDetails.originalJson.lastIndexOf("}") + 1
                            )
                        ).getString("productId")
                            .substringAfterLast(".").split("_").map { it.toDouble()/100 }
                        // add returns true for an existing group, so put only runs for a key seen
                        // for the first time.
                        dict[price[0]]?.add(skuDetails) ?: dict.put(price[0], mutableListOf(skuDetails))
                    }
                    // The list is rebuilt group by group, in key order, with each group reordered
                    // by the comparator below.
                    actualSkuDetailsList = mutableListOf<SkuDetails>()
                    // The comparator looks at trimmed, lowercased descriptions: day against week
                    // and week against day return 0, month against day returns 1, and a first
                    // description other than day, week or month always returns -1.
                    dict.forEach{(price, _skuDetailsList)->
                        val _actualSkuDetailsList = _skuDetailsList.sortedWith( Comparator<SkuDetails> { s1, s2 ->
                            when (s1.description.trim().lowercase(Locale.getDefault())) {
                                "day" -> return@Comparator when (s2.description.trim().lowercase(Locale.getDefault())) {
                                    "week" -> 0
                                    "month" -> 1
                                    else -> -1
                                }
                                "week" -> return@Comparator when (s2.description.trim().lowercase(Locale.getDefault())) {
                                    "day" -> 0
                                    else -> -1
                                }
                                "month" -> return@Comparator when (s2.description.trim().lowercase(Locale.getDefault())) {
                                    "day" -> 1
                                    "month" -> 0
                                    else -> -1
                                }
                                else -> return@Comparator -1
                            }
                        }
                        )
                        actualSkuDetailsList.addAll(_actualSkuDetailsList)
                    }
                    // (3) Header names.
                    subscriptionItems.clear()
                    // i counts the groups seen so far and indexes headerNames; glType holds the
                    // previous item's key.
                    var i = 0
                    var glType: Double = 0.0
                    actualSkuDetailsList.forEach{ skuDetails ->
                        val skuDetailsType = SubscriptionItem.SubscriptionItemType.NONE
                        val price = JSONObject(
                            skuDetails.originalJson.substring(
                                skuDetails.originalJson.indexOf("{"),
                                skuDetails.originalJson.lastIndexOf("}") + 1
                            )
                        ).getString("productId")
                            .substringAfterLast(".").split("_").map { it.toDouble()/100 }
                        println(skuDetails)
                        println(skuDetails.description)
                        println(skuDetails.originalJson)

                        // A key change starts a new group, so a Header goes before its first item.
                        // Because glType starts at 0.0, the first item gets a header unless its
                        // key is 0.0.
                        if (glType != price[0]) {
                            subscriptionItems.add(SubscriptionItem.Header(headerNames[i]))
                            subscriptionItems.add(SubscriptionItem.Content(skuDetails, skuDetailsType))
                            i++
                        } else
                            subscriptionItems.add(SubscriptionItem.Content(skuDetails, skuDetailsType))
                        glType = price[0]
                    }

                    // A fresh adapter is built on every reply, over the same subscriptionItems
                    // list that the click handler mutates.
                    requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).run {
                        adapter = SubscriptionsRecyclerAdapter(subscriptionItems, ::onSubscriptionItemClicked)
                    }

                    // The continue button is hidden when Play returned no SKU details.
                    if (actualSkuDetailsList.isEmpty())
                        requireView().findViewById<AppCompatButton>(R.id.continueButton).visibility = View.GONE
                    else
                        requireView().findViewById<AppCompatButton>(R.id.continueButton).visibility = View.VISIBLE
                }
            }

        }

        // This runs right after the query is started, not when its callback finishes.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).makeShowOrGone(false)
    }

    /**
     * Header taps are ignored. For a Content tap, any previous selection is cleared first and the
     * tapped item is then marked, which keeps a single SELECTED row.
     */
    internal fun onSubscriptionItemClicked(selectedItem: SubscriptionItem) {
        if (selectedItem !is SubscriptionItem.Content)
            return

        // Clear an existing selection.
        val selectedContentItem = subscriptionItems.find { it is SubscriptionItem.Content && it.type == SubscriptionItem.SubscriptionItemType.SELECTED } as? SubscriptionItem.Content
        if (selectedContentItem != null)
            selectedContentItem.type = SubscriptionItem.SubscriptionItemType.NONE

        // Select the new one.
        (subscriptionItems.find { it == selectedItem } as SubscriptionItem.Content)
            .type = SubscriptionItem.SubscriptionItemType.SELECTED

        // Update the recyclerview.
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).run {
            // A full refresh redraws both the cleared row and the newly selected one.
            adapter?.notifyDataSetChanged()
        }
    }

    private fun launchBillingFlow(sku: SkuDetails) {
        // Nothing happens when the fragment is not attached to an activity.
        activity?.apply {
            val params = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build()

            // A non-OK result is only shown as a toast with the debug message.
            this@BuyWithGooglePlayFragment.playBilling.launchBillingFlow(this, lifecycle, params) { billingResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK)
                    Toast.makeText(this, "Error ${billingResult.debugMessage}", Toast.LENGTH_SHORT).show()
            }
            // The checkout events below are logged after the launch call in every case; they do
            // not depend on billingResult.
            var contentData = "[]"
            var contentId = sku.sku
            var contentType = "fuel"
            var numItems = 1
            var paymentInfoAvailable = false
            var currency = sku.priceCurrencyCode
            // Play reports prices in micros, so 1990000 becomes 1.99.
            var totalPrice = sku.priceAmountMicros / 1000000.0
            logAppsflyerInitiateCheckoutEvent(contentData, contentId, contentType, numItems, paymentInfoAvailable, currency, totalPrice)
            logFbInitiateCheckoutEvent(contentData, contentId, contentType, numItems, paymentInfoAvailable, currency, totalPrice)
            logYamInitiateCheckoutEvent(sku)
        }
    }

    /**
     * Sends Facebook's initiated-checkout event with totalPrice as the value and the boolean as 1
     * or 0, all inside ifFbSdk.
     */
    private fun logFbInitiateCheckoutEvent(contentData: String, contentId: String, contentType: String, numItems: Int, paymentInfoAvailable: Boolean, currency: String, totalPrice: Double) {
        ifFbSdk {
            AppEventsLogger.newLogger(activity).logEvent(
                    AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, totalPrice, bundleOf(
                        AppEventsConstants.EVENT_PARAM_CONTENT to contentData,
                        AppEventsConstants.EVENT_PARAM_CONTENT_ID to contentId,
                        AppEventsConstants.EVENT_PARAM_CONTENT_TYPE to contentType,
                        AppEventsConstants.EVENT_PARAM_NUM_ITEMS to numItems,
                        AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE to if (paymentInfoAvailable) 1 else 0,
                        AppEventsConstants.EVENT_PARAM_CURRENCY to currency
                    )
            )
        }
    }

    /**
     * Sends the same data as the Facebook event, under AppsFlyer af_ keys and the
     * af_initiated_checkout event name, inside ifAppsflyerSdk.
     */
    private fun logAppsflyerInitiateCheckoutEvent(contentData: String, contentId: String, contentType: String, numItems: Int, paymentInfoAvailable: Boolean, currency: String, totalPrice: Double) {
        ifAppsflyerSdk {
            val eventValues: MutableMap<String, Any> = HashMap()
            eventValues["af_content_type"] = contentType
            eventValues["af_content"] = contentData
            eventValues["af_content_id"] = contentId
            eventValues["af_quantity"] = numItems
            eventValues["af_payment_info_available"] = if (paymentInfoAvailable) 1 else 0
            eventValues["af_currency"] = currency
            eventValues["af_price"] = totalPrice
            AppsFlyerLib.getInstance().trackEvent(getContext(), "af_initiated_checkout", eventValues)
        }
    }

    /**
     * Unlike the other two, this is not wrapped in an SDK check. It sends the formatted price
     * string rather than totalPrice, with the params serialized as one JSON string.
     */
    private fun logYamInitiateCheckoutEvent(sku: SkuDetails) {
        val params = mapOf(
            "productId" to sku.sku,
            "price" to sku.price,
            "currency" to sku.priceCurrencyCode
        )
        YandexMetrica.reportEvent("initiate_checkout", JSONObject(params as Map<*, *>).toString())
    }

    companion object {
        private val log = LoggerFactory.getLogger(BuyWithGooglePlayFragment::class.java.name)
    }
}
