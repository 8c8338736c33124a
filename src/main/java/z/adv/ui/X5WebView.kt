/*
 * A WebView subclass whose every constructor hands the superclass a context from getFixedContext
 * instead of the caller's own context.
 */
package z.adv.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class X5WebView : WebView {
    companion object {
        /**
         * On API 17 and above, returns a context made by createConfigurationContext with a new,
         * empty Configuration. Below that, the given context is returned unchanged.
         */
        fun getFixedContext(context: Context): Context {
            return if (Build.VERSION.SDK_INT >= 17) context.createConfigurationContext(
                Configuration()
            ) else context
        }
    }

    constructor(context: Context) : super(getFixedContext(context))

    constructor(context: Context, attrs: AttributeSet) : super(
        getFixedContext(context),
        attrs, 0
    )

    constructor(
        context: Context, attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(getFixedContext(context), attrs, defStyleAttr)

    constructor(
        context: Context, attrs: AttributeSet,
        defStyleAttr: Int, defStyleRes: Int
    ) : super(getFixedContext(context), attrs, defStyleAttr, defStyleRes)
}
