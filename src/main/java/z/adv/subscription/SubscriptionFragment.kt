/*
 * Shows a two-page ViewPager2 with a TabLayout and keeps the two in sync in both directions. The
 * keyboard is hidden whenever the page or tab changes.
 */
package z.adv.subscription

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout

import z.adv.R
import z.adv.hideKeyboard

class SubscriptionFragment: Fragment(R.layout.fragment_subscription) {

    companion object {
        fun newInstance() = SubscriptionFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With saving off, the pager does not restore its current page or its fragments' saved
        // state when the view is recreated, so it starts again on the first page.
        requireView().findViewById<ViewPager2>(R.id.pager).isSaveEnabled = false

        // Using childFragmentManager and this fragment's lifecycle ties the page fragments to this
        // fragment rather than to the activity.
        requireView().findViewById<ViewPager2>(R.id.pager).adapter = SubscriptionMethodStateAdapter(childFragmentManager, lifecycle)
        requireView().findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                activity?.hideKeyboard()
                // Swiping to page 1 selects tab 1, whose listener then sets currentItem to 1. The
                // pager is already on that item, so this does not loop.
                requireView().findViewById<TabLayout>(R.id.tabLayout).selectTab(requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(position))
            }
        })
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                requireView().findViewById<ViewPager2>(R.id.pager).currentItem = tab.position
                activity?.hideKeyboard()
            }

            // These are no-ops that the listener interface requires.
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

}
