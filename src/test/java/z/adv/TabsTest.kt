/*
 * Checks the bottom-navigation screen: each menu item must show its fragment, resumed, as the only
 * fragment in the container, and the support tab must show a three-page pager with the support
 * contacts. openTabs() runs first in each test: it signs a user in, launches the app, takes the
 * TabsActivity from waitFor() and waits until home is shown.
 */
package z.adv

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import z.adv.accounts.AccountsFragment
import z.adv.home.HomeFragment
import z.adv.more.MoreFragment
import z.adv.subscription.SubscriptionFragment
import z.adv.support.SupportFragment
import z.adv.tabs.TabsActivity

@Config(qualifiers = "h1200dp")
class TabsTest : AppTest() {
    private lateinit var tabs: TabsActivity

    private fun shown(): Fragment? = tabs.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun select(id: Int, cls: Class<out Fragment>) {
        tabs.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = id
        // Waits until the fragment is also resumed, not only attached as the right type.
        idleUntil(cls.simpleName) { cls.isInstance(shown()) && shown()!!.isResumed }
    }

    private fun openTabs() {
        signedInUser()
        launch()
        tabs = waitFor()
        idleUntil("home tab") { shown() is HomeFragment }
    }

    @Test
    fun eachBottomItemShowsItsFragment() {
        openTabs()
        val nav = tabs.findViewById<BottomNavigationView>(R.id.navigationView)
        assertEquals(R.id.bottom_nav_menu_action_main, nav.selectedItemId)
        // The list ends on main, so the loop also returns to the tab that was shown first.
        for ((id, cls) in listOf(
            R.id.bottom_nav_menu_action_account to AccountsFragment::class.java,
            R.id.bottom_nav_menu_action_subscription to SubscriptionFragment::class.java,
            R.id.bottom_nav_menu_action_support to SupportFragment::class.java,
            R.id.bottom_nav_menu_action_more to MoreFragment::class.java,
            R.id.bottom_nav_menu_action_main to HomeFragment::class.java,
        )) {
            select(id, cls)
            assertEquals(id, nav.selectedItemId)
            // Exactly one fragment in the container: a switch replaces the old tab rather than
            // adding one beside it.
            assertEquals(1, tabs.supportFragmentManager.fragments.count { it.id == R.id.fragmentContainer })
        }
    }

    @Test
    fun supportTabShowsSlidesAndSupportContacts() {
        openTabs()
        select(R.id.bottom_nav_menu_action_support, SupportFragment::class.java)
        val pager = tabs.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.itemCount)
        idleUntil("support contacts") { texts(tabs).contains("@adv_support_example") }
        val t = texts(tabs)
        assertTrue(t.containsAll(listOf("Write to support in a messenger below.", "https://mainsite.example", "+1 000 000 0000")))
        // The payment link must not be among the support contacts.
        assertFalse(t.contains("https://pay.example"))

        // Index 2 is the third and last of the pager's three pages.
        pager.currentItem = 2
        idleUntil("last slide") { texts(tabs).contains("We answer as soon as we can.") }
    }
}
