/*
 * Release flag; App passes DEBUG into the logging setup.
 */
package z.adv

object BuildConfig {
    const val DEBUG = false
}
