/*
 * Extensions that log one message under the receiver string as the logger name.
 */
package z.adv

import org.slf4j.LoggerFactory

fun String.logError(msg: String) = LoggerFactory.getLogger(this).error(msg)

fun String.logGlobalInfo(msg: String) = LoggerFactory.getLogger(this).info(msg)
