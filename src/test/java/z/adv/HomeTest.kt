package z.adv

import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.protobuf.MessageLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import z.adv.home.HomeFragment
import z.adv.no_poker_app.NoPokerAppActivity
import z.adv.poker_app_connected.PokerAppConnectedActivity
import z.adv.srv.Api
import z.adv.srv.Shared.NamedObjects
import z.adv.subscription.SubscriptionFragment
import z.adv.tabs.TabsActivity

@Config(qualifiers = "h1200dp")
class HomeTest : AppTest() {
    private lateinit var login: String
    private lateinit var tabs: TabsActivity

    private fun shown(): Fragment? = tabs.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun appList() = tabs.findViewById<RecyclerView>(R.id.appList)

    private fun home() {
        login = signedInUser()
        launch()
        tabs = waitFor()
        idleUntil("the stand-in's rooms") { shown() is HomeFragment && appList()?.adapter?.itemCount == 6 }
    }

    private fun push(name: NamedObjects, data: MessageLite) = server.send(login, Api.ApiCmdCode.CmdScSubDataUpdate,
        Api.ScSubDataUpdate.newBuilder().setName(name.name).setData(data.toByteString()).build())

    private fun serviced() = app.userData.TargetOf<Api.ServicedAppsSet>().roomsList

    private fun switchOnPokerMaster() {
        appList().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.enabled).performClick()
        idleUntil("the room serviced") { serviced() == listOf(Api.AdvRoom.AdvRoomPokerMaster) }
    }

    @Test
    fun subscriptionStateRoomsAndBuyButton() {
        home()
        val t = texts(tabs)
        assertTrue(t.containsAll(listOf("Your subscription is off.", "Buy subscription",
            "PokerMaster", "PPPoker", "UPoker", "PokerBros", "PokerKing", "Winamax")))
        assertEquals(View.GONE, tabs.findViewById<View>(R.id.balanceValue).visibility)

        tabs.findViewById<View>(R.id.buyButton).performClick()
        idleUntil("subscription tab") { shown() is SubscriptionFragment }

        val day = 24 * 3600 * 1000L
        val trial = System.currentTimeMillis() + 3 * day
        subscribeAndReturnHome(0, trial, 20, false)
        assertTrue(texts(tabs).contains("Trial for tables up to \$0.10/\$0.20 without straddle is active till ${date(trial)}."))
        assertFalse(texts(tabs).contains("Buy subscription"))

        val paid = System.currentTimeMillis() + 10 * day
        subscribeAndReturnHome(paid, trial, 100, true)
        assertTrue(texts(tabs).containsAll(listOf("\$0.50/\$1.00 with straddle",
            "Subscription for tables up to \$0.50/\$1.00 with straddle is paid till ${date(paid)}.")))
    }

    private fun date(serverMs: Long) = app.localTimeMillisFromServer(serverMs).toStrYMD_short()

    /** The home screen renders the subscription when it is shown (as after buying on the subscription tab). */
    private fun subscribeAndReturnHome(paidTill: Long, trialTill: Long, bbCents: Long, straddle: Boolean) {
        tabs.selectTab(R.id.bottom_nav_menu_action_subscription)
        server.giveSubscription(login, paidTill, trialTill, bbCents, straddle)
        idleUntil("the subscription") { app.userData.TargetOf<Api.UserSubData>().let { it.paidTill == paidTill && it.trialTill == trialTill } }
        tabs.selectTab(R.id.bottom_nav_menu_action_main)
        idleUntil("home tab") { shown()?.isResumed == true && shown() is HomeFragment }
    }

    @Test
    fun updateNoticeAndAdvertisementFollowGlobalData() {
        home()
        assertTrue(texts(tabs).contains("Welcome! Turn the assistant on for one of your poker apps."))
        assertFalse(tabs.findViewById<View>(R.id.app_update_available).isShown)

        push(NamedObjects.NaoGlobalData, Api.GlobalData.newBuilder()
            .setAppCurVer(Api.GlobalData.AppVersion.newBuilder().setVersion("1.0.10")).build())
        idleUntil("update notice") { texts(tabs).contains("Update available: version 1.0.10") }
        assertFalse(tabs.findViewById<View>(R.id.tvAdvertisement).isShown)
    }

    @Test
    fun switchOnUnsetAppOpensNoPokerAppWithUserContactsAndBackDisconnects() {
        home()
        push(NamedObjects.NaoContactsData, Api.ContactsData.newBuilder().addContacts(Api.Contact.newBuilder()
            .setType(Api.ContactType.Telegram).setUrl("https://t.me/user_contact").setName("tg").addScopes("payment").addLangs("any")).build())
        idleUntil("the user's contacts") { app.userData.TargetOf<Api.ContactsData>().contactsCount == 1 }

        switchOnPokerMaster()
        val screen = waitFor<NoPokerAppActivity>()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.whatsAppButton).visibility)
        screen.findViewById<View>(R.id.telegramButton).performClick()
        val clip = screen.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("https://t.me/user_contact", clip.getItemAt(0).text)

        screen.findViewById<View>(R.id.backButton).performClick()
        idleUntil("service off and screen closed") { serviced().isEmpty() && screen.isFinishing }
        assertFalse(appList().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.enabled).isChecked)
    }

    @Test
    fun switchOnRepackedAppOpensConnectedAndDisconnectCloses() {
        home()
        val signing = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(REPACKED_CERT)))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.illuminate.vpoker"
            signingInfo = signing
        })

        switchOnPokerMaster()
        val screen = waitFor<PokerAppConnectedActivity>()
        assertTrue(texts(screen).contains("Open PokerMaster and start winning"))

        screen.findViewById<View>(R.id.disconnectPokerAppButton).performClick()
        idleUntil("service off and screen closed") { serviced().isEmpty() && screen.isFinishing }
    }

    companion object {
        /** The signing certificate checkAdvRepackedPackageSignature expects. */
        const val REPACKED_CERT =
            "3082031d30820205a00302010202047d169868300d06092a864886f70d01010b0500303f310b30090603550406130" +
            "25255310a3008060355040813016e310a3008060355040713016e310a3008060355040a13017a310c300a06035504031303612075301e" +
            "170d3138303931323036303532305a170d3433303930363036303532305a303f310b3009060355040613025255310a30080603550408" +
            "13016e310a3008060355040713016e310a3008060355040a13017a310c300a0603550403130361207530820122300d06092a864886f7" +
            "0d01010105000382010f003082010a0282010100b3242b166521a94fe3298a9754b6ab741e22f14b80131c1562abec4c5771fa96c905" +
            "2dfa606a92f13f1eaf6f7d48922ba5f8c27b7f111f3faa5b7e05ce7ef1b46d1deb97b829faf756d71f502e8bb9c1e443b2f385ffcf68d" +
            "8578d08e4c58f4dbd1011c4af7cb6f590f5c2abd922ada63a335617a2a127b814d0ac319a3fe1857e81c51b3f91df8d4ac685c260dc6a" +
            "bd4f2f648215456a4d6bb8b0a2d46a04bd9de4cda0342e6c9b04935d4942795ef66327fbbd312f67208b602fc3b80e3f12ac135b828e5f" +
            "70572522a0b9647e26ea45cbf8bfb383f030cc739aef5234f964b91e50c3d53012ed8069fa8c06a0fd40547e6d6112827ac7b0e3ff552" +
            "c0347330203010001a321301f301d0603551d0e041604146ad34bf922957360935f048a83a1095b22be5b99300d06092a864886f70d01" +
            "010b05000382010100130aef5ff223fb17b22e1302a7da998dc944ac95f126313825d9583a622df494c29dbd75bae497f2976d6d8128" +
            "6adecdea5a6b79622f53e48b4bf0cdfa98b7002cf99aff6f4f957b3b961edc3385b73d72edb1916d7285d1aa3ab3542431c9e13d2652" +
            "9be2532ce65fd718556bdc0d9b08027c01174e95cf534f0ff5f7b0e8142b0542f8b8f243709250aa3ffdab3f79ca214eb6ecad627d5a" +
            "510e3755577193ca3a754df8e7289597dd85e5c1090f14e5e9318ecd5c738b43b2362791c059a007084f149541381355a8c57d2d5158" +
            "87b24364eaaca92705e49abe218e33de1fe598ddcd669a8a6d595553d5057ba1769b67efc0d4a9eb0d361d4e6743733109"
    }
}
