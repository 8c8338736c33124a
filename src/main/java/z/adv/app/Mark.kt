package z.adv.app

import android.content.Context
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.yandex.metrica.YandexMetrica
import org.json.JSONObject
import z.adv.App
import z.adv.GSON
import z.adv.ifAppsflyerSdk
import z.adv.ifFbSdk
import z.adv.srv.Api

/**
 * The agent mark of this install, built from the deferred deep links on the first run and kept as
 * JSON in PrefsStore.
 */
data class Mark(val agentId: Long?, val agentCode: String?, val contacts: List<Contact>?) {

    data class Contact(val type: Api.ContactType, val url: String, val name: String)

    enum class EventId { REGISTRATION }

    /**
     * Reports the event with this mark's agent to the same analytics services as registration.
     */
    fun reportCrm(eventId: EventId) {
        // REGISTRATION becomes "crm_registration".
        val name = "crm_" + eventId.name.lowercase()
        // A missing id or code is sent as 0 or an empty string. The keys are never left out.
        val agent: Map<String, Any> = mapOf("agent_id" to (agentId ?: 0L), "agent_code" to (agentCode ?: ""))
        YandexMetrica.reportEvent(name, JSONObject(agent).toString())
        ifAppsflyerSdk {
            AppsFlyerLib.getInstance().trackEvent(App.instance, name, HashMap<String, Any>(agent))
        }
        ifFbSdk {
            val params = Bundle()
            params.putLong("agent_id", agentId ?: 0L)
            params.putString("agent_code", agentCode ?: "")
            AppEventsLogger.newLogger(App.instance).logEvent(name, params)
        }
    }

    companion object {
        fun fromPrefs(context: Context): Mark? {
            // Null when no mark is saved yet. A mark saved by App has null contacts.
            return PrefsStore.instance.getMarkJson(context)?.let { GSON.fromJson(it, Mark::class.java) }
        }
    }
}
