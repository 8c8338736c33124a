/*
 * An empty Fragment subclass that declares no members of its own.
 */
package z.adv

import androidx.fragment.app.Fragment

class AuthSlidePageFragment : Fragment()
