/*
 * Holds a text color, a size in scaled pixels and a typeface style, and applies them to a TextView
 * while keeping its current typeface family.
 */
package z.adv.app

import android.util.TypedValue
import android.widget.TextView

data class AdvTextAppearanceSettings (
    var color: Int,
    var sizeSp: Float,
    var style: Int
) {}

fun AdvTextAppearanceSettings.applyTo(tv: TextView) {
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    val tf = tv.typeface
    tv.setTypeface(tf, if (style == 0) style + 100 else style)
    tv.setTextColor(color)
}
