/*
 * Hosts the bottom navigation and swaps one fixed fragment per menu item into
 * R.id.fragmentContainer. The map is built when the activity object is constructed. Both the item
 * listener and selectTab look fragments up in it and call navigateTo, which replaces the
 * container's contents.
 */
package z.adv.tabs

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup

import androidx.core.view.get
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import z.adv.BaseActivity
import z.adv.R
import z.adv.accounts.AccountsFragment
import z.adv.home.HomeFragment
import z.adv.more.MoreFragment
import z.adv.subscription.SubscriptionFragment
import z.adv.support.SupportFragment

class TabsActivity : BaseActivity() {
    /**
     * Each tab has one fragment instance, created with this activity and reused on every selection.
     */
    private val menuIdToFragments = mapOf(
        R.id.bottom_nav_menu_action_account to AccountsFragment.newInstance(),
        R.id.bottom_nav_menu_action_subscription to SubscriptionFragment.newInstance(),
        R.id.bottom_nav_menu_action_main to HomeFragment.newInstance(),
        R.id.bottom_nav_menu_action_support to SupportFragment.newInstance(),
        R.id.bottom_nav_menu_action_more to MoreFragment.newInstance(),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tabs)
        supportActionBar?.hide()

        // On a fresh start the main tab is shown. After recreation the fragment manager restores
        // the container itself, so no tab is forced.
        if (savedInstanceState == null) {
            selectTab(R.id.bottom_nav_menu_action_main)
        }

        findViewById<BottomNavigationView>(R.id.navigationView).setOnNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                val fragment = menuIdToFragments[item.itemId]
                // Returning true marks the item as selected. An id missing from the map returns
                // false, and the bar keeps its previous selection.
                return if (fragment != null) {
                    navigateTo(fragment)
                    true
                } else false
            }
        })

        // Give the central (third) bottom navigation item its own background
        findViewById<BottomNavigationView>(R.id.navigationView).get(0).let { it as ViewGroup }.get(2).let { it as BottomNavigationItemView }.setBackgroundResource(R.drawable.bg_bottom_nav_central_icon)
    }

    /**
     * Replace drops whatever fragment the container held. The commit is asynchronous, so the new
     * fragment appears only after the transaction runs.
     */
    fun navigateTo(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    /**
     * In onCreate this runs before the listener is set, so the explicit navigateTo is what shows
     * the fragment there.
     */
    fun selectTab(menuId: Int) {
        findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = menuId
        // Throws for any id that is not one of the five map keys.
        val fragment = menuIdToFragments[menuId]!!
        navigateTo(fragment)
    }
}
