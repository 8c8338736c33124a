/*
 * Wraps a Google Play BillingClient so that each billing call except stop goes through exec, which
 * queues the call as a closure and opens a connection on demand. Once setup reports OK, the setup
 * listener runs the queue and then re-reads owned in-app purchases. Purchases from the update
 * listener or that query are stored in a private SharedPreferences cache, keyed by purchase token.
 * PURCHASED ones are then reported to the backend through app.rtmApi. SKU details are cached by
 * querySkuDetailsAsync, so consumeAndThenNotifyBackend can rebuild Facebook, AppsFlyer and Yandex
 * Metrica revenue events from the cache alone before it consumes the purchase and tells the
 * backend.
 */
package z.adv.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica
import java.math.BigDecimal
import java.util.Currency
import org.json.JSONException
import org.json.JSONObject
import z.adv.app
import z.adv.ifAppsflyerSdk
import z.adv.ifFbSdk
import z.adv.mainLoopPost
import z.adv.srv.Api

class PlayBilling(internal val context: Context) {
    init {
        org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name).info("Fix bug when using FacebookSdk with Google Play billing v2+ 1598311760")
    }

    /**
     * Set only by stop. The listeners and the querySkuDetailsAsync response check it, so they
     * ignore results and start no reconnect after stop.
     */
    internal var stopped = false
    /**
     * Results are handled only after passing through mainLoopPost, and only if not stopped and the
     * result is non-null. Purchases delivered with a null result are neither cached nor reported.
     */
    private val aPurchasesUpdatedListener = PurchasesUpdatedListener { br, purchases ->
        mainLoopPost {
            if (!stopped && br != null) {
                handlePurchasesInfo(
                    "PurchasesUpdatedListener.onPurchasesUpdated",
                    br,
                    purchases
                )

            }
        }
    }
    /**
     * Property initializers run in declaration order, so the purchases listener must be declared
     * above this line to be non-null when passed to the builder.
     */
    internal val billingClient = BillingClient.newBuilder(context)
        .setListener(aPurchasesUpdatedListener).enablePendingPurchases().build()
    /**
     * Closures waiting for a connected client, run first-in first-out by flushQueue.
     */
    internal val que: MutableList<() -> Unit> = arrayListOf()
    /**
     * True from startConnection until a setup or disconnect callback. It stops exec from starting
     * a second connection while one is pending.
     */
    internal var connecting = false
    internal var connected = false
    private val CACHE_FILE_NAME = "playbillingcache"
    /**
     * SKUs whose details were written to the cache by this instance, so repeated queries write
     * each SKU's details at most once per instance.
     */
    internal val skusSavedInCacheInThisSession = mutableSetOf<String>()

    /**
     * Marks the instance stopped before ending the connection. Any exception from endConnection is
     * swallowed, so stop never throws.
     */
    fun stop() {
        org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name).info("stop")
        stopped = true
        try {
            billingClient.endConnection()
        } catch (e: Exception) {
        }
    }

    /**
     * The callback runs only if lifecycle is at least RESUMED and the instance is not stopped, and
     * caching is skipped along with it. Each returned SKU's original JSON is cached, for example
     * sku gems_100 under SkuDetails-gems_100. consumeAndThenNotifyBackend needs that entry later
     * for price and currency.
     */
    fun querySkuDetailsAsync(
        params: SkuDetailsParams,
        lifecycle: Lifecycle,
        callback: (br: BillingResult?, skuDetailsList: MutableList<SkuDetails>?) -> Unit
    ) {
        exec {
            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    result: BillingResult?,
                    list: MutableList<SkuDetails>?
                ) {
                    mainLoopPost {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !stopped) {
                            callback(result, list)

                            list?.forEach { skuDetails ->
                                if (!skusSavedInCacheInThisSession.contains(skuDetails.sku)) {
                                    setCacheValue(
                                        keySkuDetails(skuDetails.sku),
                                        skuDetails.originalJson
                                    )
                                    skusSavedInCacheInThisSession.add(skuDetails.sku)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * The RESUMED check happens when the queued block runs, which can be after connection setup.
     * If the owner is no longer RESUMED by then, no flow is launched and callback is never called.
     */
    fun launchBillingFlow(
        activity: Activity,
        lifecycle: Lifecycle,
        params: BillingFlowParams,
        callback: (br: BillingResult) -> Unit
    ) {
        exec {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val result = billingClient.launchBillingFlow(activity, params)
                callback(result)
            }
        }
    }

    /**
     * Before consuming, rebuilds analytics events from the cache alone: the purchase JSON by
     * token, then the SKU details by that purchase's productId. SentTo markers keyed by token stop
     * a repeated call for the same token from reporting again. Any exception in this part is
     * logged and swallowed, so the consume and the backend notification below always run.
     */
    fun consumeAndThenNotifyBackend(params: ConsumeParams) {
        exec {
            val purchaseToken = params.purchaseToken
            try {
                getCacheValue(keyPurchase(purchaseToken))?.let { purchase ->
                    val skuDetailsKey = JSONObject(purchase).getString("productId")
                    getCacheValue(keySkuDetails(skuDetailsKey))?.let { skuDetails ->
                        getFbPurchaseLoggingParameters(purchase, skuDetails, mapOf())?.let { param ->
                            if (getCacheValue(keySentToFbPurchase(purchaseToken)) == null) {
                                ifFbSdk {
                                    // The marker is committed before the event is logged.
                                    setCacheValue(
                                        keySentToFbPurchase(purchaseToken),
                                        "" + System.currentTimeMillis()
                                    )
                                    org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                                        .info("log purchase to fb $purchase skuDetails $skuDetails")
                                    AppEventsLogger.newLogger(context)
                                        .logPurchase(param.amount, param.cur, param.params)
                                }
                                ifAppsflyerSdk {
                                    // Shadows the outer params (the ConsumeParams). It reuses the
                                    // Facebook amount and currency, and passes the whole Bundle as
                                    // af_param_1.
                                    val params = HashMap<String, Any>()
                                    params["af_currency"] = param.cur
                                    params["af_revenue"] = param.amount
                                    params["af_param_1"] = param.params
                                    AppsFlyerLib.getInstance()
                                        .trackEvent(context, "af_purchase", params)
                                }
                            }
                        }

                        // The Yandex Metrica receipt needs the signature, so the event is sent
                        // only if handlePurchasesInfo cached one. The Purchase and SkuDetails
                        // objects are rebuilt from the cached JSON strings.
                        getCacheValue(keyPurchaseSig(purchaseToken))?.let { psig ->
                            val purchaseObj = Purchase(purchase, psig)
                            if (getCacheValue(keySentToYamPurchase(purchaseToken)) == null) {
                                setCacheValue(
                                    keySentToYamPurchase(purchaseToken),
                                    "" + System.currentTimeMillis()
                                )

                                org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                                    .info("log purchase to yam $purchase skuDetails $skuDetails psig $psig")
                                sendToYam(purchaseObj, SkuDetails(skuDetails))
                            }
                        }
                    } ?: org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                        .error("no cached info for skuDetails $skuDetailsKey")
                } ?: org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                    .error("no cached info for purchase $purchaseToken")
            } catch (e: Exception) {
                org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                    .error("fail to get log even about purchaseToken $purchaseToken")
            }

            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("consumeAndThenNotifyBackend ${params.purchaseToken}")
            // The backend is told about consumedPurchaseToken regardless of br.responseCode, which
            // is only logged.
            billingClient.consumeAsync(params, object : ConsumeResponseListener {
                override fun onConsumeResponse(br: BillingResult, consumedPurchaseToken: String) {
                    org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                        .info("result of consumeAndThenNotifyBackend ${br.responseCode}")
                    this@PlayBilling.app.rtmApi.send(
                        Api.ApiCmdCode.CmdCsDidConsumePurchase,
                        Api.CsDidConsumePurchase.newBuilder()
                            .setPurchaseToken(consumedPurchaseToken)
                            .build()
                    )
                }
            })
        }
    }

    /**
     * Reads INAPP purchases from the Play Store app's local cache with the synchronous
     * queryPurchases. It feeds them through the same handling as live updates, and also runs after
     * every successful connection setup.
     */
    fun queryPurchasesFromPlayStoreAppCache() {
        exec {
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("queryPurchasesFromPlayStoreAppCache")
            val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val billingResult = purchases.billingResult
            handlePurchasesInfo(
                "queryPurchasesFromPlayStoreAppCache",
                billingResult,
                purchases.purchasesList
            )
        }
    }

    /**
     * Always queues block and runs the queue at once only when already connected. Example: a first
     * call while disconnected sets connecting, starts the connection, queues the block and
     * returns. A second call meanwhile only queues, and both blocks run when setup succeeds.
     */
    private fun exec(block: () -> Unit) {
        if (!connected && !connecting) {
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name).info("begin connect")
            connecting = true
            billingClient.startConnection(aBillingClientStateListener)
        }

        que.add(block)
        if (connected) {
            flushQueue()
        }
    }

    /**
     * Each closure is removed before it runs, so a closure that calls exec, and so flushQueue
     * again, cannot rerun itself. Closures added during the loop run in the same pass.
     */
    internal fun flushQueue() {
        while (que.size > 0) {
            que.removeAt(0)()
        }
    }

    private val aBillingClientStateListener = object : BillingClientStateListener {
        // Connection flags and the queue change only inside mainLoopPost. On a non-OK result the
        // queue is kept and connected stays false. The next exec call then starts a new attempt,
        // and the kept closures run once it succeeds.
        override fun onBillingSetupFinished(br: BillingResult?) {
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("onBillingSetupFinished br " + br?.responseCode)
            mainLoopPost {
                connecting = false
                println(br?.responseCode)
                if (br?.responseCode == BillingClient.BillingResponseCode.OK && !stopped) {
                    connected = true
                    // Pending closures run before the purchase query below. exec runs that query
                    // immediately because connected is already true.
                    flushQueue()

                    // query all bought products
                    queryPurchasesFromPlayStoreAppCache()
                }
            }
        }

        // Reconnects at once only when work is still queued and the instance is not stopped.
        // Otherwise the next exec call reconnects on demand, and passing this reuses the same
        // listener.
        override fun onBillingServiceDisconnected() {
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("onBillingServiceDisconnected")
            mainLoopPost {
                connecting = false
                connected = false
                if (!stopped && que.size > 0) {
                    connecting = true
                    billingClient.startConnection(this)
                }
            }
        }

    }

    /**
     * Works in two passes. The first caches every purchase's JSON and signature by token, whatever
     * its state. The second reports only PURCHASED ones as unconsumed, so the cache entries that
     * consumeAndThenNotifyBackend reads are written before any report. A null list does nothing
     * past the log line, and the response code is logged but not checked.
     */
    internal fun handlePurchasesInfo(
        ctx: String,
        br: BillingResult,
        purchases: List<Purchase>?
    ) {
        billog("handlePurchasesInfo ctx ${ctx} result ${br.responseCode}")
        purchases?.let {
            for (purchase in purchases.withIndex()) {
                billog("  Purchase[${purchase.index}] = ${purchase.value}")
                setCacheValue(keyPurchase(purchase.value.purchaseToken), purchase.value.originalJson)
                setCacheValue(keyPurchaseSig(purchase.value.purchaseToken), purchase.value.signature)
            }

            for (purchase in purchases.withIndex()) {
                if (purchase.value.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                        .info("notify backend about purchased ${purchase.value}")
                    app.rtmApi.send(
                        Api.ApiCmdCode.CmdCsUnconsumedProductDetected,
                        Api.CsUnconsumedProductDetected.newBuilder()
                            .setPurchaseToken(purchase.value.purchaseToken)
                            .setStoreSku(purchase.value.sku)
                            .setJson(purchase.value.originalJson)
                            .build()
                    )
                }
            }
        }
    }

    private fun billog(msg: String) {
        org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name).info(msg)
    }

    /**
     * Amount, currency and event bundle for one purchase. getFbPurchaseLoggingParameters builds
     * it, and the AppsFlyer event reuses it.
     */
    internal data class PurchaseLoggingParameters(
        val amount: BigDecimal, val cur: Currency, val params: Bundle
    )

    /**
     * Reads productId, purchaseTime, purchaseToken, price_amount_micros and price_currency_code
     * with getString or getLong, which throw JSONException when a field is absent. The method then
     * returns null, which skips both the Facebook and the AppsFlyer event. Other fields use
     * optString, which gives an empty string when a field is missing.
     */
    internal fun getFbPurchaseLoggingParameters(
        purchase: String,
        skuDetails: String,
        extraParameter: Map<String, String>
    ): PurchaseLoggingParameters? {
        try {
            val purchaseObj = JSONObject(purchase)
            val skuDetailsObj = JSONObject(skuDetails)
            val facebookParams = Bundle(1)
            facebookParams.putCharSequence(
                "fb_iap_product_id",
                purchaseObj.getString("productId")
            )
            facebookParams.putCharSequence(
                "fb_iap_purchase_time",
                purchaseObj.getString("purchaseTime")
            )
            facebookParams.putCharSequence(
                "fb_iap_purchase_token",
                purchaseObj.getString("purchaseToken")
            )
            facebookParams.putCharSequence(
                "fb_iap_package_name",
                purchaseObj.optString("packageName")
            )
            facebookParams.putCharSequence(
                "fb_iap_product_title",
                skuDetailsObj.optString("title")
            )
            facebookParams.putCharSequence(
                "fb_iap_product_description",
                skuDetailsObj.optString("description")
            )
            val iapType = skuDetailsObj.optString("type")
            facebookParams.putCharSequence(
                "fb_iap_product_type",
                iapType
            )
            // Subscription-only fields. The intro price pair is added only when
            // introductoryPriceCycles is non-empty.
            if (iapType == BillingClient.SkuType.SUBS) {
                facebookParams.putCharSequence(
                    "fb_iap_subs_auto_renewing",
                    purchaseObj.optBoolean("autoRenewing", false).toString()
                )
                facebookParams.putCharSequence(
                    "fb_iap_subs_period",
                    skuDetailsObj.optString("subscriptionPeriod")
                )
                facebookParams.putCharSequence(
                    "fb_free_trial_period",
                    skuDetailsObj.optString("freeTrialPeriod")
                )
                val introductoryPriceCycles = skuDetailsObj
                    .optString("introductoryPriceCycles")
                if (introductoryPriceCycles.isNotEmpty()) {
                    facebookParams.putCharSequence(
                        "fb_intro_price_amount_micros",
                        skuDetailsObj.optString("introductoryPriceAmountMicros")
                    )
                    facebookParams.putCharSequence(
                        "fb_intro_price_cycles",
                        introductoryPriceCycles
                    )
                }
            }
            // Extra parameters are applied last, so they overwrite any built-in key with the same
            // name.
            for (p in extraParameter.keys) {
                facebookParams.putCharSequence(p, extraParameter[p])
            }
            // Converts micros to units, for example 4990000 / 1000000.0 gives 4.99, before
            // wrapping the value in BigDecimal.
            return PurchaseLoggingParameters(
                BigDecimal(skuDetailsObj.getLong("price_amount_micros") / 1000000.0),
                Currency.getInstance(skuDetailsObj.getString("price_currency_code")),
                facebookParams
            )
        } catch (e: JSONException) {
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .error("Error parsing in-app subscription data.", e)
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("purchase $purchase")
            org.slf4j.LoggerFactory.getLogger(PlayBilling::class.java.name)
                .info("skuDetails $skuDetails")
            return null
        }
    }

    /**
     * Passes the price in micros straight from SkuDetails, so unlike the Facebook path there is no
     * division. Quantity is fixed at 1, and the receipt carries the purchase JSON and its
     * signature.
     */
    internal fun sendToYam(
        purchase: Purchase,
        sku: SkuDetails
    ) {
        val receipt = Revenue.Receipt.newBuilder()
            .withData(purchase.originalJson)
            .withSignature(purchase.signature)
            .build()
        val revenue: Revenue = Revenue.newBuilderWithMicros(
            sku.priceAmountMicros, Currency.getInstance(
                sku.priceCurrencyCode
            )
        )
            .withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(receipt)
            .withPayload("{\"source\":\"Google Play\"}").build()
        YandexMetrica.reportRevenue(revenue)
    }

    /**
     * Returns null for a key never written. Callers read that as not cached, or not yet sent for
     * the SentTo markers.
     */
    internal fun getCacheValue(key: String): String? {
        val sharedPref = context.getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE)
        return sharedPref.getString(key, null)
    }

    /**
     * commit writes synchronously, so the value is stored before this returns, for example before
     * the event a SentTo marker guards is sent.
     */
    internal fun setCacheValue(key: String, value: String) {
        val sharedPref = context.getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(key, value)
            commit()
        }
    }

    /**
     * The prefixes let all entry kinds share one preferences file without clashing. Token abc
     * gives Purchase-abc and PurchaseSig-abc, while SKU details are keyed by SKU rather than by
     * token.
     */
    internal fun keyPurchase(purchaseToken: String) = "Purchase-${purchaseToken}"
    internal fun keySentToFbPurchase(purchaseToken: String) = "SentToFbPurchase-${purchaseToken}"
    internal fun keySentToYamPurchase(purchaseToken: String) = "SentToYamPurchase-${purchaseToken}"
    internal fun keyPurchaseSig(purchaseToken: String) = "PurchaseSig-${purchaseToken}"
    internal fun keySkuDetails(sku: String) = "SkuDetails-${sku}"
}
