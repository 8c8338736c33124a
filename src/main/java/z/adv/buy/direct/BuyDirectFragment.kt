/*
 * Shows a direct-purchase screen whose nested contact list is switched to the payment scope as it
 * attaches.
 */
package z.adv.buy.direct

import androidx.fragment.app.Fragment
import z.adv.ContactListFragment
import z.adv.ContactScope
import z.adv.R

class BuyDirectFragment : Fragment(R.layout.fragment_buy_direct) {

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // Any other child fragment type is left untouched.
        if (childFragment is ContactListFragment) {
            childFragment.scope = ContactScope.PAYMENT
        }
    }

}
