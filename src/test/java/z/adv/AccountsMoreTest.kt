/*
 * UI tests for the accounts and more tabs. Each test signs in a user on the stub server, launches,
 * waits for the home tab and switches tabs through openTab. The accounts test checks the listed
 * accounts, copying one through its popup menu and unbinding another. The more test checks that
 * the login is shown, that the tuning screen opens, and that logging out stops the session and
 * clears the token.
 */
package z.adv

import android.content.ClipboardManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import z.adv.accounts.AccountsFragment
import z.adv.app.UokenStore
import z.adv.auth.AuthActivity
import z.adv.home.HomeFragment
import z.adv.more.MoreFragment
import z.adv.srv.Api
import z.adv.tabs.TabsActivity

class AccountsMoreTest : AppTest() {
    private lateinit var login: String
    private lateinit var tabs: TabsActivity

    private fun shown(): Fragment? = tabs.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun openTab(id: Int, cls: Class<out Fragment>) {
        login = signedInUser()
        launch()
        tabs = waitFor()
        idleUntil("home tab") { shown() is HomeFragment }
        tabs.selectTab(id)
        // Waits until the fragment is both the expected type and resumed, not just added.
        idleUntil(cls.simpleName) { cls.isInstance(shown()) && shown()!!.isResumed }
    }

    @Test
    fun accountsListCopyAndUnbind() {
        openTab(R.id.bottom_nav_menu_action_account, AccountsFragment::class.java)
        // Accounts are given after the tab is open, so the list has to update while it is shown.
        server.giveAccount(login, Api.AdvRoom.AdvRoomPPP, 4242, "")
        server.giveAccount(login, Api.AdvRoom.AdvRoomPka, 77, "shark")
        val list = tabs.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
        idleUntil("both accounts") { list.adapter?.itemCount == 2 }
        assertTrue(texts(tabs).containsAll(listOf("PPPoker", "4242", "PokerKing", "shark")))

        // Clicking a row opens its popup; the item is then clicked through the popup's listener,
        // which has to report it as handled.
        fun menuOn(row: Int, item: Int) {
            list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            assertTrue(shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item)))
        }
        // Row 1 is the second account given; the copy joins the room name and the nickname with a
        // space.
        menuOn(1, R.id.copy)
        val clip = tabs.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("PokerKing shark", clip.getItemAt(0).text)

        // Row 0 is the 4242 account; after unbinding, only hero 77 remains in the user data.
        menuOn(0, R.id.unbind)
        idleUntil("the unbound account gone") { list.adapter?.itemCount == 1 }
        assertEquals(listOf(77L), app.userData.TargetOf<Api.UserRacsData>().racsList.map { it.heroId })
        assertFalse(texts(tabs).contains("4242"))
    }

    @Test
    fun moreShowsLoginOpensTuningAndLogsOut() {
        openTab(R.id.bottom_nav_menu_action_more, MoreFragment::class.java)
        idleUntil("the user's login") { texts(tabs).contains(login) }

        tabs.findViewById<View>(R.id.hintTextAppearanceLayout).performClick()
        waitFor<TuneTextAppearanceActivity>()

        tabs.findViewById<View>(R.id.btnLogout).performClick()
        // Checked straight after the click without idling, so logout has to stop the app
        // synchronously.
        assertFalse(app.started)
        assertNull(UokenStore.getInstance().getUoken(app))
        waitFor<AuthActivity>()
    }
}
