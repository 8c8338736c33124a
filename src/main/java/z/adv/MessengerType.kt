/*
 * Lists the messenger kinds a contact can have, with Unknown as a fallback.
 */
package z.adv

enum class MessengerType {
    Unknown,
    Telegram,
    WhatsApp,
    Skype,
    Facebook,
    Wechat,
}
