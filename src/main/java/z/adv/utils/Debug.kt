/*
 * Runs a block only when BuildConfig.DEBUG is set, or only when it is not.
 */
package z.adv.utils

import z.adv.BuildConfig

inline fun ifDebug(crossinline block: () -> Unit) {
  if (BuildConfig.DEBUG) {
    block()
  }
}

inline fun ifNotDebug(crossinline block: () -> Unit) {
  if (!BuildConfig.DEBUG) {
    block()
  }
}
