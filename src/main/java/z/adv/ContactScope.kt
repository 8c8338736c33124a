/*
 * Defines three scope strings, ANY, SUPPORT and PAYMENT, used for ContactListFragment.scope.
 */
package z.adv

class ContactScope {

    companion object {
        val ANY = "any"
        val SUPPORT = "support"
        val PAYMENT = "payment"
    }
}
