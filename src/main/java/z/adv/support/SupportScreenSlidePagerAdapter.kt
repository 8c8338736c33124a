/*
 * Supplies a ViewPager2 with three support slides: positions 0 and 1 give the first two steps, and
 * any other position gives step three. The item count of 3 has to change together with the when
 * branches.
 */
package z.adv.support

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import z.adv.support.sliders.SupportSliderStep1Fragment
import z.adv.support.sliders.SupportSliderStep2Fragment
import z.adv.support.sliders.SupportSliderStep3Fragment

class SupportScreenSlidePagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> SupportSliderStep1Fragment()
            1 -> SupportSliderStep2Fragment()
            else -> SupportSliderStep3Fragment()
        }
    }

    override fun getItemCount(): Int {
        return 3
    }

}
