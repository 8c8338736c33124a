/*
 * Models the rows of a subscription list: a header with a title, or a billing SKU with its state.
 */
package z.adv.buy.google_play

import com.android.billingclient.api.SkuDetails

sealed class SubscriptionItem {
    data class Header(val title: String) : SubscriptionItem()
    /**
     * The type is mutable, so a row's state can change in place.
     */
    data class Content(val skuDetails: SkuDetails, var type: SubscriptionItemType) : SubscriptionItem()

    enum class SubscriptionItemType {
        NONE,
        SELECTED,
        PURCHASED
    }
}
