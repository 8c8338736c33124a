/*
 * Sets up the support screen: a ViewPager2 filled by SupportScreenSlidePagerAdapter and tied to a
 * TabLayout, and it configures any ContactListFragment child as it attaches. A listener on
 * app.userData.onChange is added in onResume and removed in onPause, so it is registered only
 * between those two calls.
 */
package z.adv.support

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator

import z.adv.ContactListFragment
import z.adv.ContactScope
import z.adv.R
import z.adv.app

class SupportFragment : Fragment(R.layout.fragment_support) {
    companion object {
        fun newInstance() = SupportFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter =
            SupportScreenSlidePagerAdapter(requireActivity())
        TabLayoutMediator(requireView().findViewById(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.viewPager),
            TabLayoutMediator.TabConfigurationStrategy { _, _ -> }).attach()
    }

    override fun onResume() {
        super.onResume()
        app.userData.onChange += this::userDataChange
    }

    private fun userDataChange(@Suppress("UNUSED_PARAMETER") any: Any) {

    }

    override fun onPause() {
        super.onPause()
        app.userData.onChange -= this::userDataChange
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Child contact lists are switched to guest mode and the SUPPORT scope as they attach.
        if (fragment is ContactListFragment) {
            fragment.forGuest = true
            fragment.scope = ContactScope.SUPPORT
        }
    }
}
