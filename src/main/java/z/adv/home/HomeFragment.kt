package z.adv.home

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import kotlin.math.abs
import kotlin.math.roundToInt
import z.adv.AdvBanner
import z.adv.R
import z.adv.app
import z.adv.playBilling
import z.adv.ifAppsflyerSdk
import z.adv.makeShowOrGone
import z.adv.toStrYMD_short
import z.adv.toHtmlSpanned
import z.adv.isAnotherVersionNewer
import z.adv.openUrl
import z.adv.downloadAppLatestLandingUrl
import z.adv.getRoomLabel
import z.adv.checkAdvRepackedPackageSignature
import z.adv.setBackgroundResourceAntibug
import z.adv.app.MaxLimitValue
import z.adv.app.PrefsStore
import z.adv.no_poker_app.NoPokerAppActivity
import z.adv.poker_app_connected.PokerAppConnectedActivity
import z.adv.srv.Api
import z.adv.subscription.SubscriptionFragment
import z.adv.support.SupportFragment
import z.adv.tabs.TabsActivity
import z.adv.utils.copyToClipboardOnClick

class HomeFragment: Fragment(R.layout.fragment_home) {
    companion object {
        fun newInstance() = HomeFragment()
        private const val HINTS_SHARED_PREFERENCES = "hints_pref"
        private const val HOME_HINTS_VIEWED = "home_hints_viewed"
    }

    private var curAdvBanner: AdvBanner? = null
    private lateinit var hintsSettingsPreferences: SharedPreferences

    private val tabsActivity: TabsActivity
        get() = (activity as TabsActivity)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hintsSettingsPreferences = requireContext().getSharedPreferences(HINTS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
        requireView().findViewById<TextView>(R.id.balanceHeader).text = resources.getString(R.string.subscription)
        requireView().findViewById<ImageView>(R.id.lightIconImageView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.limitTextView).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.buyButton).text = resources.getString(R.string.buy_subscription)

        requireView().findViewById<RecyclerView>(R.id.appList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<TextView>(R.id.tvAdvertisement).movementMethod = LinkMovementMethod.getInstance()

        val balanceValue = requireView().findViewById<TextView>(R.id.balanceValue)

        balanceValue.copyToClipboardOnClick()

        requireView().findViewById<AppCompatButton>(R.id.buyButton).setOnClickListener {
            tabsActivity.navigateTo(SubscriptionFragment.newInstance())
        }

        requireView().findViewById<AppCompatButton>(R.id.buyButton).setBackgroundResourceAntibug(R.drawable.bg_btn_primary)

        playBilling.queryPurchasesFromPlayStoreAppCache()

        requireView().findViewById<ImageView>(R.id.closeImageView).setOnClickListener {
            hideHintsLayout()
        }
    }

    private fun hideHintsLayout(){
        requireView().findViewById<View>(R.id.blackOutView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageView3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textView7).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageView4).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.closeImageView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textView9).visibility = View.GONE

        hintsSettingsPreferences.edit {
            putBoolean(HOME_HINTS_VIEWED, true)
        }
    }

    private fun showHintsLayout(){
        requireView().findViewById<View>(R.id.blackOutView).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView3).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textView7).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView4).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.closeImageView).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textView9).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        app.userData.onChange += ::userDataChange
        app.rtmApi.onMessage += ::onApiMessage
        if(!hintsSettingsPreferences.getBoolean(HOME_HINTS_VIEWED, false)){
            showHintsLayout()
        }
        renderSubStatus()
        renderApps()
        renderUpdateAvailable()
        renderAdvertisement()
        renderAgentBinding()
        renderBanner()
    }

    override fun onPause() {
        super.onPause()
        app.userData.onChange -= ::userDataChange
        app.rtmApi.onMessage -= ::onApiMessage

        curAdvBanner?.destroy()
        curAdvBanner = null
    }

    private fun userDataChange(userData: Any) {
        if (userData is Api.UserFuelPbData) {
            renderSubStatus()
        } else if (userData is Api.ServicedAppsSet) {
            renderApps()
        } else if (userData is Api.UserAccessibleRoomsData) {
            renderApps()
        } else if (userData is Api.GlobalData) {
            renderAdvertisement()
            renderApps()
            renderUpdateAvailable()
        } else if (userData is Api.UserAgentBindingData) {
            renderAgentBinding()
        }
    }

    private fun onApiMessage(msg: Any) {
        if (msg is Api.ScCurrentBanner) {
            renderBanner()
        }
    }

    private fun renderSubStatus() {
        val subData = app.userData.TargetOf<Api.UserSubData>()
        val nowMillis = System.currentTimeMillis()
        var textStr = ""
        var showBuyButton = false
        if (app.localTimeMillisFromServer(subData.paidTill) > nowMillis) {
            textStr = resources.getString(R.string.Main_paidSubscriptionDescription_textLabel,
                makeLimitDesc(subData),
                app.localTimeMillisFromServer(subData.paidTill).toStrYMD_short())
            showBuyButton = false
        } else if (app.localTimeMillisFromServer(subData.trialTill) > nowMillis) {
            textStr = resources.getString(R.string.Main_trialSubscriptionDescription_textLabel,
                makeLimitDesc(subData),
                app.localTimeMillisFromServer(subData.trialTill).toStrYMD_short())
            showBuyButton = false
        }
        else {
            textStr = resources.getString(R.string.Main_subscriptionIsOff_textLabel)
            showBuyButton = true
        }

        if (!showBuyButton){
            requireView().findViewById<TextView>(R.id.limitTextView).text = textStr
            requireView().findViewById<TextView>(R.id.balanceHeader).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.balanceValue).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.balanceValue).text =  makeLimitDesc(subData)


        } else{
            requireView().findViewById<TextView>(R.id.limitTextView).text = textStr
            requireView().findViewById<TextView>(R.id.balanceHeader).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.balanceValue).visibility = View.GONE
        }
        requireView().findViewById<AppCompatButton>(R.id.buyButton).makeShowOrGone(showBuyButton)
    }

    private fun makeLimitDesc(sub: Api.UserSubData): String {
        val ml = MaxLimitValue.FromEncoded(sub.maxLimitEnc)
        val sbMin = ml.bbCents / 2.0
        return resources.getString(if (ml.hasStraddle) R.string.Main_gameLimitWithStraddleDescription_textLabelPart
        else R.string.Main_gameLimitWithoutStraddleDescription_textLabelPart,
            sbMin / 100,
            ml.bbCents.toDouble() / 100)
    }

    private fun renderFuel(){

        val fuelData = app.userData.TargetOf<Api.UserFuelPbData>()
        val newFuel = fuelData.fuel
        val rounded = newFuel.toDouble().roundToInt()

        requireView().findViewById<TextView>(R.id.balanceValue).text = rounded.toString()

        ifAppsflyerSdk {
            try {
                if(rounded > 0) {
                    fuelMetrica(rounded)
                }
            } catch (e: Exception) {
                AppsFlyerLib.getInstance().trackEvent(context, "af_error", hashMapOf<String, Any?>(Pair("af_error_attribute", e.message.toString())))
            }
        }
    }

    private fun fuelMetrica(fuel: Int){
        val fuelString = fuel.toString()

        val prefsStore = PrefsStore.instance
        val oldTrialFuel = prefsStore.getTrialFuel(tabsActivity.applicationContext)!!.toInt()

        if ((oldTrialFuel == 0) && (fuel == 500)){
            context?.let { prefsStore.setTrialFuel(it, fuelString) }
        }

        val oldFuel = prefsStore.getFuel(tabsActivity.applicationContext)!!.toInt()
        if (oldFuel == 0){
            prefsStore.setFuel(tabsActivity.applicationContext, fuelString)
        }

        val fuelFromPrefs = prefsStore.getFuel(tabsActivity.applicationContext)
        val oldFuelFromPrefs = fuelFromPrefs!!.toInt()
        val newTrialFuel = prefsStore.getTrialFuel(tabsActivity.applicationContext)!!.toInt()

        // покупка кредитов
        if ((fuel != oldFuelFromPrefs) && (fuel > oldFuelFromPrefs)) {
            val purchasedFuel = fuel - oldFuelFromPrefs
            val afRevenue = purchasedFuel/100
            val firstPurchasedFuelFromPrefs = prefsStore.getFirstPurchasedFuel(tabsActivity.applicationContext)
            val mappedFuel = firstPurchasedFuelFromPrefs!!.toInt()
            val eventValues =  hashMapOf<String, Any?>(
                "af_currency" to "USD",
                "af_revenue" to afRevenue,
                "af_param_1" to purchasedFuel)

            if (mappedFuel == 0){
                prefsStore.setFirstPurchasedFuel(tabsActivity.applicationContext, purchasedFuel.toString())
                eventValues["af_content"] = "first_purchased"
            }

            AppsFlyerLib.getInstance().trackEvent(tabsActivity.applicationContext, "af_purchase", eventValues)

            // суммарное количество купленного
            val commonPurchasedFuel = prefsStore.getCommonPurchasedFuel(tabsActivity.applicationContext)!!.toInt()
            prefsStore.setCommonPurchasedFuel(tabsActivity.applicationContext, (commonPurchasedFuel + purchasedFuel).toString())
        }

        // кредиты потрачены
        if ((fuel != oldFuelFromPrefs) && (fuel < oldFuelFromPrefs)){
            val spentFuel = oldFuelFromPrefs - fuel
            val currentTrialFuel = newTrialFuel - spentFuel

            val eventValues =  hashMapOf<String, Any?>()
            val currentTrialFuelPrice = abs(currentTrialFuel.toDouble()/100)

            if (currentTrialFuel > 0) {
                eventValues["af_currency"] = "fuel"
                eventValues["af_price"] = currentTrialFuelPrice
                prefsStore.setTrialFuel(tabsActivity.applicationContext, currentTrialFuel.toString())
                AppsFlyerLib.getInstance().trackEvent(tabsActivity.applicationContext, "af_start_trial", eventValues)

            } else{
                eventValues["af_currency"] = "fuel"
                eventValues["af_price"] = currentTrialFuelPrice
                eventValues["af_content"] = currentTrialFuel
                prefsStore.setTrialFuel(tabsActivity.applicationContext, "0")
                AppsFlyerLib.getInstance().trackEvent(tabsActivity.applicationContext, "af_spent_credits", eventValues)
            }
            val commonSpentFuel = prefsStore.getCommonSpentFuel(tabsActivity.applicationContext)!!.toInt()
            prefsStore.setCommonSpentFuel(tabsActivity.applicationContext, (commonSpentFuel + spentFuel).toString())

        }

        prefsStore.setFuel( tabsActivity.applicationContext, fuelString)
    }

    class AppDesc(resources: Resources, val room: Api.AdvRoom, val enabled: Boolean, val ri: ReinstallInstruction?) {
        val textDesc = resources.getRoomLabel(room)
    }

    data class ReinstallInstruction(
        val room: Api.AdvRoom,
        val need: Boolean,
        val showReinstallDownloadLink: Boolean,
        val motoTextId: Int
    )

    private fun renderApps() {
        val uard = app.userData.TargetOf<Api.UserAccessibleRoomsData>()
        val saSet = app.userData.TargetOf<Api.ServicedAppsSet>()
        val saSubscribedTo = if (saSet.roomsCount > 0) saSet.roomsList[0] else null
        val ri = saSubscribedTo?.let { checkIfNeedReinstall(it) }

        val appDescs = uard.roomsList.map { room -> AppDesc(resources, room, saSet.roomsList.contains(room), if (ri?.room == room) ri else null) }
        requireView().findViewById<RecyclerView>(R.id.appList).adapter = AppsRecyclerAdapter(appDescs, { onAppItemSwitchClicked() }, { onOpenSupportScreen() })
        val enabledApp = appDescs.firstOrNull { ad -> ad.enabled }
        if (enabledApp != null) {
            if (enabledApp.ri?.need != true) startActivity(PokerAppConnectedActivity.getActivityIntent(requireContext(), enabledApp.room))
            else startActivity(NoPokerAppActivity.getActivityIntent(requireContext(), enabledApp.room))
        }
    }

    private fun onAppItemSwitchClicked() {
        requireView().findViewById<View>(R.id.blackOutView).postDelayed({hideHintsLayout()}, 400)

    }

    private fun onOpenSupportScreen() {
        tabsActivity.navigateTo(SupportFragment.newInstance())
    }

    private fun renderAdvertisement() {
        val gd = app.userData.TargetOf<Api.GlobalData>()
        val adv = gd.advertisement
        val hasData = !adv.html.isNullOrEmpty()
        requireView().findViewById<TextView>(R.id.tvAdvertisement).makeShowOrGone(hasData)
        if (hasData) requireView().findViewById<TextView>(R.id.tvAdvertisement).text = adv.html.toHtmlSpanned()
    }

    private fun renderBanner() {
        val actualBanner = app.banner
        if (actualBanner == null) {
            curAdvBanner?.destroy()
            curAdvBanner = null
            return
        }

        if ((curAdvBanner == null) || (curAdvBanner?.banner == null) || (curAdvBanner?.banner?.id != actualBanner.id)) {
            curAdvBanner?.destroy()
            curAdvBanner = null
            curAdvBanner = AdvBanner(actualBanner, requireContext(), requireView().findViewById<LinearLayout>(R.id.bannerTopBarContainer))
        }

        curAdvBanner!!.sync()
    }

    private fun checkIfNeedReinstall(room: Api.AdvRoom): ReinstallInstruction {
        val gd = app.userData.TargetOf<Api.GlobalData>()
        val pa = gd.pokerApps
        return when (room) {
            Api.AdvRoom.AdvRoomPokerMaster -> checkIfNeedReinstallGeneric(room, "com.illuminate.vpoker", pa.pmVersion, pa.pmUrl, R.string.Main_pleaseDeletePokerMasterAndInstallThatOne_link)
            Api.AdvRoom.AdvRoomPPP -> checkIfNeedReinstallGeneric(room, "com.lein.pppoker.android", pa.pppVersion, pa.pppUrl, R.string.Main_pleaseDeletePPPokerAndInstallThatOne_link)
            Api.AdvRoom.AdvRoomUPoker -> checkIfNeedReinstallGeneric(room, "com.zharev.upoker", pa.upoVersion, pa.upoUrl, R.string.Main_pleaseDeleteUPokerAndInstallThatOne_link)
            Api.AdvRoom.AdvRoomPbr -> checkIfNeedReinstallGeneric(room, "com.kpgame.PokerBros", pa.pbrVersion, pa.pbrUrl, R.string.Main_pleaseDeletePokerBrosAndInstallThatOne_link)
            Api.AdvRoom.AdvRoomPka -> checkIfNeedReinstallGeneric(room, "com.pokergame.pkw", pa.pkaVersion, pa.pkaUrl, R.string.Main_pleaseDeletePokerKingAndInstallThatOne_link)
            Api.AdvRoom.AdvRoomWmx -> checkIfNeedReinstallGeneric(room, "com.winamax.winajseu", pa.wmxVersion, pa.wmxUrl, R.string.Main_pleaseDeleteWinamaxAndInstallThatOne_link)
            else -> ReinstallInstruction(room, false, false, 0)
        }
    }

    private fun checkIfNeedReinstallGeneric(room: Api.AdvRoom, targetPkgName: String, version: String, link: String, motoTextId: Int): ReinstallInstruction {
        if (version.isNotEmpty() && link.isNotEmpty()) {
        }
        return ReinstallInstruction(room, !requireContext().checkAdvRepackedPackageSignature(targetPkgName), false, motoTextId)
    }

    private fun renderUpdateAvailable() {
        val gd = app.userData.TargetOf<Api.GlobalData>()
        val mostActualVersion = gd.appCurVer
        val hasUpdateAvailable = isAnotherVersionNewer(mostActualVersion.version)
        val viewUpdate = requireView().findViewById<LinearLayout>(R.id.app_update_available)
        viewUpdate.makeShowOrGone(hasUpdateAvailable)
        if (hasUpdateAvailable) {
            requireView().findViewById<TextView>(R.id.updateAvailableLabel).text =
                resources.getString(R.string.Main_updateAvailable_text, mostActualVersion.version)

            requireView().findViewById<TextView>(R.id.downloadNewVersion).setOnClickListener { context?.openUrl(downloadAppLatestLandingUrl) }
        }
    }

    private fun renderAgentBinding() {
    }
}
