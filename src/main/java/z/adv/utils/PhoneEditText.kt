/*
 * Makes an EditText hold a '+' followed only by digits, for entering international phone numbers.
 * It first puts the prefix into the field, then a text watcher corrects the text after every edit
 * and moves the cursor to the end.
 */
package z.adv.utils

import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText

fun makeEnforcingInternationalPhoneNumber(edt: EditText) {
    val prefix = "+"
    edt.setText(prefix)
    Selection.setSelection(edt.text as Spannable, edt.text.length)
    edt.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val text = s.toString()
            when {
                // Deleting or changing the prefix resets the field to the prefix alone and
                // discards any digits already typed.
                !text.startsWith(prefix) -> {
                    edt.setText(prefix)
                    Selection.setSelection(edt.text as Spannable, edt.text.length)
                }
                else -> {
                    // Drop the prefix.
                    val raw = s.toString().substring(prefix.length)
                    // Strip all non digits.
                    val raw2 = StringBuilder().apply {
                        raw.forEach {
                            if (it.isDigit()) {
                                append(it)
                            }
                        }
                    }.toString()
                    // The text is rewritten only when something was stripped. The setText call
                    // fires this watcher again, but the cleaned text then comes through unchanged,
                    // which ends the loop. For example, '+1 (555)' becomes '+1555'.
                    if (raw != raw2) {
                        edt.setText("$prefix$raw2")
                        Selection.setSelection(edt.text as Spannable, edt.text.length)
                    }
                }
            }
        }
    })
}
