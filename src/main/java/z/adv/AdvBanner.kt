package z.adv

import android.content.Context
import android.view.ViewGroup
import z.adv.srv.Api
import z.adv.ui.X5WebView

/**
 * Shows one banner's HTML in a web view added to the container until destroy.
 */
class AdvBanner(val banner: Api.ScCurrentBanner, context: Context, private val container: ViewGroup) {
    private val webView = X5WebView(context)

    init {
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The base URL is null, so relative links in the banner HTML have nothing to resolve against.
     */
    fun sync() {
        webView.loadDataWithBaseURL(null, banner.html, "text/html", "UTF-8", null)
    }

    /**
     * The view is detached first and then destroyed. Do not call sync after this.
     */
    fun destroy() {
        container.removeView(webView)
        webView.destroy()
    }
}
