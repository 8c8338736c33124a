/*
 * Requests deferred deep link data from Yandex Metrica, the Facebook SDK and the Play install
 * referrer, and saves each answer to PrefsStore as a JSON string. Each source is only asked while
 * its stored value is still null. startIfNotYet runs these requests at most once per instance, and
 * the shared instance makes that once per process. The callbacks arrive later, so getAgentInfo
 * sees only what has been stored by the time it is called. It reads an agent id and code from the
 * Yandex and Facebook strings, and reads Facebook second, so its values replace the Yandex ones.
 */
package z.adv.app

import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.applinks.AppLinkData
import com.yandex.metrica.DeferredDeeplinkParametersListener
import com.yandex.metrica.YandexMetrica
import org.json.JSONObject
import org.slf4j.LoggerFactory
import z.adv.GSON
import z.adv.bundleToJson
import z.adv.ifFbSdk

class DeferredDeeplinkCollector private constructor(){

    private val log = LoggerFactory.getLogger(this.javaClass.name)

    /**
     * This flag lives only in memory, so a new process runs collectNow again, but any source that
     * already has a stored value is skipped.
     */
    private var startedCollection = false

    fun startIfNotYet(ctx: Context) {
        if (startedCollection)
            return
        startedCollection = true
        collectNow(ctx)
    }

    /**
     * Starts up to three independent async requests. None of them waits on another, and their
     * results reach prefs in whatever order they complete.
     */
    private fun collectNow(ctx: Context) {
        val prefs = PrefsStore.instance
        //yandex
        if (prefs.getYamDD(ctx) == null) {
            YandexMetrica.requestDeferredDeeplinkParameters(object : DeferredDeeplinkParametersListener {
                override fun onParametersLoaded(params: MutableMap<String, String>?) {
                    LoggerFactory.getLogger(javaClass.name).info("YandexMetrica.onParametersLoaded ${GSON.toJson(params)}")
                    prefs.setYamDD(ctx, GSON.toJson(params))
                }
                override fun onError(err: DeferredDeeplinkParametersListener.Error?, desc: String?) {
                    LoggerFactory.getLogger(javaClass.name).error("YandexMetrica.requestDeferredDeeplinkParameters error $err desc $desc")
                    // Stores an empty JSON object on error, so the request is not repeated on
                    // later runs.
                    prefs.setYamDD(ctx, GSON.toJson(Any()))
                }
            })
        }
        //fb
        ifFbSdk {
            // As with Yandex, any stored value, even an empty object, stops later fetches.
            if (prefs.getFbDD(ctx) == null) {
                AppLinkData.fetchDeferredAppLinkData(ctx, object : AppLinkData.CompletionHandler {
                    override fun onDeferredAppLinkDataFetched(ald: AppLinkData?) {
                        log.info("AppLinkData.fetchDeferredAppLinkData done. ald $ald")
                        if (ald != null) {
                            try {
                                val json = JSONObject()
                                // A bundle that fails to convert is logged and left out, so the
                                // other fields are still saved.
                                try {
                                    json.put("argumentBundle", bundleToJson(ald.argumentBundle))
                                } catch (ex: Exception) {
                                    log.error("argumentBundle to json", ex)
                                }
                                json.put("appLinkData", ald.appLinkData)
                                json.put("promotionCode", ald.promotionCode)
                                json.put("ref", ald.ref)
                                try {
                                    json.put("refererData", bundleToJson(ald.refererData))
                                } catch (ex: Exception) {
                                    log.error("refererData to json", ex)
                                }
                                // JSONObject.put with null leaves the key out, so getAgentInfo
                                // falls back to an empty URI with no query parameters.
                                json.put("targetUri", if (ald.targetUri != null) ald.targetUri.toString() else null)
                                prefs.setFbDD(ctx, json.toString())
                            } catch (e: Exception) {
                                log.error("AppLinkData.fetchDeferredAppLinkData toJson fail", e)
                            }
                        } else {
                            // When there is no deferred link, an empty object is stored so this
                            // source is not asked again.
                            prefs.setFbDD(ctx, GSON.toJson(Any()))
                        }
                    }
                })
            }
        }
        //install referral
        if (prefs.getInstallReferrer(ctx) == null) {
            val referrerClient = InstallReferrerClient.newBuilder(ctx).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    LoggerFactory.getLogger(javaClass.name).info("onInstallReferrerSetupFinished responseCode $responseCode")
                    // OK and FEATURE_NOT_SUPPORTED store a value and end further tries.
                    // SERVICE_UNAVAILABLE, any other code, or an exception while reading leaves
                    // the preference null, so a later run retries.
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {

                                val response = referrerClient.installReferrer
                                val j = JSONObject()
                                j.put("installReferrer", response.installReferrer)
                                j.put("googlePlayInstantParam", response.googlePlayInstantParam)
                                j.put("installBeginTimestampSeconds", response.installBeginTimestampSeconds)
                                j.put("referrerClickTimestampSeconds", response.referrerClickTimestampSeconds)
                                LoggerFactory.getLogger(javaClass.name).info("installReferrer json ${j.toString()}")
                                prefs.setInstallReferrer(ctx, j.toString())
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(javaClass.name).error("onInstallReferrerSetupFinished fail", e)
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                            // API not available on the current Play Store app
                            prefs.setInstallReferrer(ctx, "{}")
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                            //Connection couldn't be established
                            {}
                    }
                    // End connection to install referrer client, whatever the response code
                    referrerClient.endConnection()
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Builds the result from whatever has been stored so far. With nothing stored, it returns both
     * fields null and both flags false.
     */
    fun getAgentInfo(ctx: Context): AgentInfoFromDeeplink {
        val agentInfo = AgentInfoFromDeeplink(null, null, false, false)
        val prefs = PrefsStore.instance

        val yamDD = prefs.getYamDD(ctx)
        if (yamDD != null) {
            try {
                val j = JSONObject(yamDD)
                // optLong gives 0 for a missing or non-numeric key, so 0 is treated as no agent
                // id.
                var t = j.optLong(adv_agent_id)
                if (t != 0L) {
                    agentInfo.agentId = t
                    agentInfo.isFromYam = true
                }
                // With a null fallback, a missing key gives null and leaves the code unset.
                val a = j.optString(adv_agent_code, null)
                if (a != null) {
                    agentInfo.agentCode = a
                    agentInfo.isFromYam = true
                }
            } catch (e: Exception) {
                log.error("fail to parse YAM agentInfo", e)
            }
        }

        val fbDD = prefs.getFbDD(ctx)
        if (fbDD != null) {
            try {
                val j = JSONObject(fbDD)
                // Facebook values are read after the Yandex ones and overwrite them, so both flags
                // can end up true.
                val targetUri = Uri.parse(j.optString("targetUri", ""))
                var t = targetUri.getQueryParameter(adv_agent_id)
                // A non-numeric id such as abc throws here, and the catch then skips the agent
                // code as well.
                if (t != null && 0L != t.toLong()) {
                    agentInfo.agentId = t.toLong()
                    agentInfo.isFromFb = true
                }
                val a = targetUri.getQueryParameter(adv_agent_code)
                if (a != null) {
                    agentInfo.agentCode = a
                    agentInfo.isFromFb = true
                }
            } catch (e: Exception) {
                log.error("fail to parse FB agentInfo", e)
            }
        }

        return agentInfo
    }


    data class AgentInfoFromDeeplink(var agentId: Long?, var agentCode: String?, var isFromYam: Boolean, var isFromFb: Boolean) {}

    companion object {
        val instance: DeferredDeeplinkCollector = DeferredDeeplinkCollector()
        /**
         * These are the query keys used both in the Yandex JSON and in the Facebook target URI.
         */
        private var adv_agent_id = "adv_agent_id"
        private var adv_agent_code = "adv_agent_code"
    }
}
