/*
 * Shows one slider page purely by inflating its layout.
 */
package z.adv.auth.sliders

import androidx.fragment.app.Fragment
import z.adv.R

class AuthSliderStep1Fragment :
    Fragment(R.layout.fragment_auth_slider_step_1)
