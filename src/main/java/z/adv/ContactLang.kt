/*
 * Holds one string constant, ANY, whose value is "any".
 */
package z.adv

class ContactLang {
    companion object {

        val ANY = "any"
    }

}
