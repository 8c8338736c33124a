/*
 * Picks the server host the app talks to and derives the REST, web and WebSocket URLs from it.
 * init must run first: it keeps the context, takes the host saved in PrefsStore or else chooses by
 * isChineseUser, then fills the URL map. changeHost saves the new host, rebuilds the URLs and then
 * fires onHostChanged. The URL map is guarded by locking on props.
 */
package z.adv

import android.content.Context
import org.slf4j.LoggerFactory
import z.adv.app.PrefsStore
import z.adv.utils.SimpleEventUnit

class AdvConstants {
    companion object {
        val allHosts = arrayOf(
            "Europe" to "adv-server.example",
            "Hong Kong" to "hkadc.adv-server.example",
        )

        private var DefaultHost = allHosts.first().second
        /**
         * Falls back to DefaultHost when allHosts has a single entry.
         */
        private var ChinaHost = allHosts.getOrNull(1)?.second ?: DefaultHost

        val allowHostSelection get() = true

        private var context: Context? = null

        @Volatile private var curHostValue: String? = null
        /**
         * Throws if read before init or changeHost has set a value.
         */
        val host get() = curHostValue!!
        val allowEmailAsLogin get() = true
        val onHostChanged = SimpleEventUnit()
        val restApiBaseUrl get() = getProp(NamedProps.RestApiBaseUrl)
        val webBaseUrl get() = getProp(NamedProps.WebBaseUrl)
        val rtmApiUrl get() = getProp(NamedProps.RtmApiUrl)

        fun changeHost(value: String) {
            LoggerFactory.getLogger(Companion::class.java.name).info("changeHost $value")
            // Needs init to have run, or context!! throws.
            PrefsStore.instance.setServer(context!!, value)
            curHostValue = value
            // The host must be set before the URLs are rebuilt, and listeners run last so they
            // read the new URLs.
            fillDynamicProps()
            onHostChanged.invoke()
        }


         val pmAcceptorPort_preRoomsMarker get() = 7125
         val pmAcceptorPort get() = 7126


        private val props = mutableMapOf<NamedProps, String>()
        /**
         * Throws for a prop never set, such as any read before init.
         */
        private fun getProp(prop: NamedProps) = synchronized(props) { props[prop] ?: throw Exception("No prop $prop") }
        private fun setProp(prop: NamedProps, value: String)=synchronized(props){props[prop] = value}


        fun init(context: Context) {
            this.context = context
            initCurHost(context)
            fillDynamicProps()
        }



        private fun initCurHost(context: Context) {
            curHostValue = PrefsStore.instance.getServer(context)
                ?: (if (isChineseUser()) ChinaHost else DefaultHost)
        }

        private fun fillDynamicProps() {
            // Holding the lock across all three writes means getProp never sees a mix of old and
            // new URLs; setProp locks again, which Java monitors allow.
            synchronized(props) {
                setProp(NamedProps.RestApiBaseUrl, "https://$host/api/")
                setProp(NamedProps.WebBaseUrl, "https://$host/")
                setProp(NamedProps.RtmApiUrl, "wss://$host/Adv")
            }
        }

        private enum class NamedProps {
            Unknown,
            RestApiBaseUrl,
            WebBaseUrl,
            RtmApiUrl,
        }

    }
}
