package z.adv.app

/**
 * Encoding of max_limit_enc: the low bit is the straddle flag, the remaining bits the big blind in
 * cents.
 */
class MaxLimitValue(val bbCents: Long, val hasStraddle: Boolean) {
    companion object {
        /**
         * Example: enc 201 gives 100 cents with straddle, and 200 gives 100 cents without.
         */
        fun FromEncoded(enc: Long) = MaxLimitValue(enc shr 1, (enc and 1L) == 1L)
    }
}
