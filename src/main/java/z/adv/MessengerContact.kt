/*
 * Holds one messenger contact: its kind, contact text and link.
 */
package z.adv

data class MessengerContact(val m : MessengerType,
                            val contact : String,
                            val url : String)
