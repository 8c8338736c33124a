/*
 * Supplies a ViewPager2 with three auth slides: positions 0 and 1 give the first two steps, and
 * any other position gives step three. The count of 3 has to change together with the when
 * branches.
 */
package z.adv.auth

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import z.adv.auth.sliders.AuthSliderStep1Fragment
import z.adv.auth.sliders.AuthSliderStep2Fragment
import z.adv.auth.sliders.AuthSliderStep3Fragment

class AuthScreenSlidePagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> AuthSliderStep1Fragment()
            1 -> AuthSliderStep2Fragment()
            else -> AuthSliderStep3Fragment()
        }
    }

    override fun getItemCount(): Int {
        return 3
    }

}
