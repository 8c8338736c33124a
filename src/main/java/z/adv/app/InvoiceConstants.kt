/*
 * Names the invoice state strings and the numeric payment method ids, and groups the two BITAPS
 * ids as the crypto payment methods.
 */
package z.adv.app

import okhttp3.internal.immutableListOf

class InvoiceConstants {
    companion object {
        val STATE_NEW = "NEW"
        val STATE_PAID = "PAID"
        val STATE_FAILED = "FAILED"
        val METHOD_ID_EBGO = 1L
        val METHOD_ID_BITAPS_BTC = 2L
        val METHOD_ID_BITAPS_ETH = 3L
        val METHOD_ID_EBGO_UNIONPAY = 4L
        val CryptoMethods: List<Long> = immutableListOf(METHOD_ID_BITAPS_BTC, METHOD_ID_BITAPS_ETH)
    }
}
