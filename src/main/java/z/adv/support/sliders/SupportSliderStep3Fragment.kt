/*
 * Holds only the layout for support slider step three, nothing more.
 */
package z.adv.support.sliders

import androidx.fragment.app.Fragment

import z.adv.R

class SupportSliderStep3Fragment: Fragment(R.layout.fragment_support_slider_step_3)
