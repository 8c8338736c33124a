package z.adv

import android.os.Bundle
import androidx.fragment.app.Fragment

class GuestSprtActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_sprt)
        configureActionBarForNztPoker()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // The contact list from the layout is switched to guest mode and limited to support
        // contacts as it attaches.
        when(fragment) {
            is ContactListFragment -> {
                fragment.forGuest = true
                fragment.scope = ContactScope.SUPPORT
            }
        }
    }
}
