package z.adv

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import z.adv.srv.Api
import z.adv.subscription.SubscriptionFragment
import z.adv.tabs.TabsActivity

class BuyTest : AppTest() {
    /**
     * Milliseconds in a day.
     */
    private val dayMs = 24 * 3600 * 1000L

    @After
    fun resetBilling() {
        // Billing test state is static and would leak into the next test; the flow answer goes
        // back to ERROR.
        BillingClient.setTestSkuDetails(emptyList())
        BillingClient.setTestPurchases(emptyList())
        BillingClient.setTestFlowAnswer(BillingClient.BillingResponseCode.ERROR, null)
    }

    /**
     * Every product has the same micros; the screen shows the price string given here.
     */
    private fun sku(id: String, price: String, description: String) =
        SkuDetails("""{"productId":"$id","price":"$price","price_amount_micros":990000,"price_currency_code":"USD","description":"$description"}""")

    private fun purchase(token: String, sku: String, state: Int) =
        Purchase("""{"productId":"$sku","purchaseToken":"$token","purchaseState":$state,"purchaseTime":1}""", "sig-$token")

    /** The subscription tab, as a tap on its bottom item opens it. */
    private fun openSubscription(): TabsActivity {
        signedInUser()
        launch()
        val tabs = waitFor<TabsActivity>()
        tabs.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.bottom_nav_menu_action_subscription
        idleUntil("subscription tab") { tabs.findViewById<TabLayout>(R.id.tabLayout) != null }
        return tabs
    }

    private fun rows(activity: AppCompatActivity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun buyWithGooglePlayGroupsProductsShowsTheUnpaidErrorAndCreditsAPaidFlow() {
        BillingClient.setTestSkuDetails(listOf(
            sku("z.adv.limit.100_30", "$19.99", "month"),
            sku("z.adv.limit.20_1", "$0.99", "day"),
            sku("z.adv.limit.20_7", "$4.99", "week"),
        ))
        val tabs = openSubscription()
        // Three products give five rows: a group header, day and week, a second one-text header,
        // then month.
        idleUntil("products") { rows(tabs).size == 5 }
        val rows = rows(tabs)
        assertEquals(listOf(listOf("Game limit 0.1/0.2"), listOf("day", "$0.99"), listOf("week", "$4.99")), rows.take(3))
        assertEquals(1, rows[3].size)
        assertEquals(listOf("month", "$19.99"), rows[4])

        val list = tabs.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
        val buy = tabs.findViewById<Button>(R.id.continueButton)
        // A header row is not a product: buy with it selected shows no toast.
        list.getChildAt(0).performClick()
        buy.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowToast.getLatestToast())

        list.getChildAt(2).performClick()
        buy.performClick()
        idleUntil("error toast") { ShadowToast.getLatestToast() != null }
        // The default flow answer ERROR gives this toast.
        assertEquals("Error Google Play billing is not available", ShadowToast.getTextOfLatestToast())

        BillingClient.setTestFlowAnswer(BillingClient.BillingResponseCode.OK, listOf(purchase("t-day", "z.adv.limit.20_1", Purchase.PurchaseState.PURCHASED)))
        val start = System.currentTimeMillis()
        buy.performClick()
        // A bought day moves paidTill to at least a day past the start.
        idleUntil("paid time") { app.userData.TargetOf<Api.UserSubData>().paidTill >= start + dayMs }
        // Only the earlier error toast was shown; the paid flow adds none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun withoutProductDetailsNothingIsListedAndBuyIsHidden() {
        val tabs = openSubscription()
        idleUntil("an empty list") { tabs.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).adapter != null }
        assertTrue(rows(tabs).isEmpty())
        assertFalse(tabs.findViewById<Button>(R.id.continueButton).isShown)
    }

    @Test
    fun refusedCouponShowsAToastAndEnablesTheButtonAgain() {
        val tabs = openSubscription()
        tabs.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idleUntil("coupons page") {
            tabs.supportFragmentManager.fragments.filterIsInstance<SubscriptionFragment>().single()
                .childFragmentManager.fragments.any { it is CouponsFragment && it.isResumed }
        }
        tabs.findViewById<EditText>(R.id.input_coupon_code).setText("FREE-MONTH")
        val activate = tabs.findViewById<Button>(R.id.btn_activate)
        activate.performClick()
        // The button stays disabled and a wait toast shows while the request is open.
        assertFalse(activate.isEnabled)
        assertEquals(tabs.getString(R.string.generic_pleaseWaitALittle_button), ShadowToast.getTextOfLatestToast())
        idleUntil("the coupon answer") { activate.isEnabled }
        // The refusal toast is the message, CRLF, then the code entered.
        assertEquals(tabs.getString(R.string.Subscription_errorCouponWasNotActivated_popup) + "\r\nFREE-MONTH", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playBillingReportsPurchasedPurchasesAndConsumesThemWhenTheBackendAsks() {
        // A pending purchase first: reported, it would be credited before the week.
        BillingClient.setTestPurchases(listOf(purchase("t-pending", "z.adv.limit.20_1", 2), purchase("t-week", "z.adv.limit.20_7", Purchase.PurchaseState.PURCHASED)))
        val start = System.currentTimeMillis()
        openSubscription()
        idleUntil("paid time") { app.userData.TargetOf<Api.UserSubData>().paidTill >= start + 7 * dayMs }
        val paidTill = app.userData.TargetOf<Api.UserSubData>().paidTill
        // The upper bound shows that only the week was credited, not the pending day.
        assertTrue(paidTill <= System.currentTimeMillis() + 7 * dayMs)
        val left = BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        // The purchased token was consumed when the server asked; the pending one is still left.
        assertEquals(listOf("t-pending"), left.map { it.purchaseToken })
    }
}
