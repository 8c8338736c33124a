/*
 * Provides the two subscription pages: position 0 is the Google Play purchase fragment and any
 * other position is the coupons fragment.
 */
package z.adv.subscription

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import z.adv.CouponsFragment
import z.adv.buy.google_play.BuyWithGooglePlayFragment

class SubscriptionMethodStateAdapter(fragmentManager: FragmentManager,
                                     lifecycle: Lifecycle
): FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        // A new fragment is created on every call; the adapter and its fragment manager own each
        // instance.
        return if (position == 0) BuyWithGooglePlayFragment() else CouponsFragment()
    }

    override fun getItemCount(): Int {
        // Only positions 0 and 1 are ever requested, matching the two branches in createFragment.
        return 2
    }

}
