package z.adv

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps one formatter per locale, created by creator the first time that locale is seen.
 */
internal class DateFmtHelper(private val creator: (locale: Locale) -> DateFormat) {

    private val cache = mutableMapOf<Locale, DateFormat>()

    fun format(t: Long): String {
        val el = Locale.getDefault()
        // The default locale is read on every call, so a locale change picks or builds another
        // formatter.
        val f = cache[el] ?: creator(el).also { cache[el] = it  }
        return f.format(Date(t))
    }

}
