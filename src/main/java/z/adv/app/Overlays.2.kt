package z.adv.app

import android.widget.TextView

// Empty text is replaced by a single space so the view keeps its height
var TextView.text2:CharSequence
    get() = text
    set(value) {
        // Reading text back after an empty set returns the space, not an empty string.
        setText(if(value=="") " " else value)
    }
