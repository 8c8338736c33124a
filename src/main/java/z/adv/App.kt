/*
 * The Application singleton: it sets up logging and constants, records the install's agent mark on
 * the first run, and owns the session objects built in startIfNotYet. Starting creates the
 * realtime API, user data, billing, overlays and a TCP room data listener, subscribes this class
 * to their events, then starts them. Room data from the listener is forwarded to the server, and
 * server messages update the clock offset and banner, consume purchases, upload logs, or end the
 * session on an invalid token. The started flag makes a repeated start or stop return at once.
 */
package z.adv

import android.app.Application
import android.content.Context
import com.android.billingclient.api.ConsumeParams
import com.google.protobuf.ByteString
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import z.adv.app.DeferredDeeplinkCollector
import z.adv.app.Mark
import z.adv.app.OverlayDrawer
import z.adv.app.Overlays
import z.adv.app.PlayBilling
import z.adv.app.PrefsStore
import z.adv.app.RoomData
import z.adv.app.RoomDataListenerTcp
import z.adv.app.UokenStore
import z.adv.app.UserData
import z.adv.srv.Api
import z.adv.srv.HttpApi
import z.adv.srv.RtmApi
import z.adv.utils.configureLogback

class App : Application() {
    companion object {
        /**
         * Set first thing in onCreate, so any code running after that can reach the app through
         * App.instance.
         */
        lateinit var instance: App
            private set
    }

    /**
     * Set true only at the end of startIfNotYet and false at the end of stop, and both check it
     * first, so repeated calls do nothing.
     */
    var started = false
        private set
    var uid = 0L
        private set
    var canDrawOverlay = false

    /**
     * The context the overlays draw with: the application context until updateUiContext.
     */
    lateinit var context: Context
        private set

    lateinit var rtmApi: RtmApi
        private set
    lateinit var userData: UserData
        private set
    lateinit var playBilling: PlayBilling
        private set
    /**
     * Null until the server sends a banner, when it sends one with empty HTML, and again after
     * stop.
     */
    var banner: Api.ScCurrentBanner? = null
        private set

    /**
     * Kept from startIfNotYet and passed as the first argument of the log upload request.
     */
    private var woken = ""
    private var serverTimeOffset = 0L // local minus server ms
    private lateinit var overlays: Overlays
    private lateinit var overlayDrawer: OverlayDrawer
    private lateinit var roomDataListener: RoomDataListenerTcp

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this
        // The log location is set before configureLogback, and uploadLogs later reads the same dir
        // and base name.
        AdvLogDirPath = File(filesDir, "logs").absolutePath
        AdvLogFileBaseName = "adv.log"
        configureLogback(AdvLogDirPath, AdvLogFileBaseName, BuildConfig.DEBUG)
        AdvConstants.init(this)

        // The agent mark is saved once both deferred deep link answers are stored.
        val firstRun = !PrefsStore.instance.isFirstRunProcessed(this)
        // Subscribing before the collector starts means a deep link answer stored while it starts
        // still reaches onPrefsChange.
        if (firstRun) {
            PrefsStore.instance.onChange += ::onPrefsChange
        }
        DeferredDeeplinkCollector.instance.startIfNotYet(this)
        if (firstRun) {
            // Answers stored before the subscription raise no event, so the check also runs once
            // directly here.
            saveMarkIfCollected()
        }
    }

    private fun onPrefsChange(name: PrefsStore.PrefName) {
        // Posted, since a handler must not unsubscribe while the event runs its handlers.
        if (name == PrefsStore.PrefName.YAM_DEFERRED_DEEPLINK || name == PrefsStore.PrefName.FB_DEFERRED_DEEPLINK) {
            mainLoopPost(::saveMarkIfCollected)
        }
    }

    private fun saveMarkIfCollected() {
        val prefs = PrefsStore.instance
        // Returns while either answer is missing or the first run is already done, so a duplicate
        // posted call after a save does nothing.
        if (prefs.isFirstRunProcessed(this) || prefs.getYamDD(this) == null || prefs.getFbDD(this) == null) return
        // Once both answers exist the handler unsubscribes, so later preference changes no longer
        // reach it.
        prefs.onChange -= ::onPrefsChange
        val info = DeferredDeeplinkCollector.instance.getAgentInfo(this)
        // The mark keeps only the agent id and code; contacts stay null here.
        prefs.setMarkJson(this, GSON.toJson(Mark(info.agentId, info.agentCode, null)))
        // Marked done after the mark is written, so a second call stops at the check above.
        prefs.setFirstRunProcessed(this)
    }

    /**
     * ctx is used only for billing; overlays read the context property through lambdas, so a later
     * updateUiContext changes what they draw with. The uid and started flag are set only after
     * every part has started.
     */
    fun startIfNotYet(ctx: Context, woken: String, uid: Long) {
        if (started) return
        LoggerFactory.getLogger(App::class.java.name).info("start uid $uid")
        this.woken = woken
        rtmApi = RtmApi(woken)
        userData = UserData(rtmApi)
        playBilling = PlayBilling(ctx)
        // These lambdas read context at each call instead of capturing the current value.
        overlays = Overlays { context }
        overlayDrawer = OverlayDrawer({ context }, rtmApi, overlays)
        roomDataListener = RoomDataListenerTcp(AdvConstants.pmAcceptorPort)
        // Handlers are attached before any start call, so an early message or room data is not
        // lost.
        rtmApi.onMessage += ::onRtmApiMessage
        roomDataListener.onData += ::onRoomData
        rtmApi.start()
        overlayDrawer.start()
        roomDataListener.start()
        this.uid = uid
        started = true
    }

    /**
     * The RTM message handler is removed first, so no server message is handled while the parts
     * shut down.
     */
    fun stop() {
        if (!started) return
        LoggerFactory.getLogger(App::class.java.name).info("stop")
        rtmApi.onMessage -= ::onRtmApiMessage
        roomDataListener.stop()
        overlayDrawer.stop()
        overlays.close()
        userData.close()
        playBilling.stop()
        rtmApi.stop()
        banner = null
        started = false
    }

    /**
     * Example: local clock 10000 when the server reports 9000 gives an offset of 1000, so server
     * time 9500 maps to local 10500.
     */
    fun localTimeMillisFromServer(t: Long) = t + serverTimeOffset

    fun updateUiContext(ctx: Context) {
        context = ctx
    }

    /**
     * Each data array is copied into a ByteString and the batch is sent with its room as one
     * CmdCsRoomData message.
     */
    private fun onRoomData(data: RoomData) {
        rtmApi.send(
            Api.ApiCmdCode.CmdCsRoomData,
            Api.CsRoomData.newBuilder()
                .setRoom(data.room)
                .addAllDatas(data.datas.map { ByteString.copyFrom(it) })
                .build()
        )
    }

    private fun onRtmApiMessage(msg: Any) {
        // Message types not listed here are ignored.
        when (msg) {
            is Api.ScServerTime -> serverTimeOffset = System.currentTimeMillis() - msg.time
            is Api.ScCurrentBanner -> banner = if (msg.html.isEmpty()) null else msg
            is Api.ScConsumePurchase -> playBilling.consumeAndThenNotifyBackend(
                ConsumeParams.newBuilder().setPurchaseToken(msg.purchaseToken).build()
            )
            is Api.ScSendLogs -> uploadLogs()
            // Posted, since stop unsubscribes handlers of the event now running.
            is Api.ScInvalidToken -> mainLoopPost {
                // After stopping, the stored token is cleared and the entry screen opened, so the
                // user has to sign in again.
                stop()
                UokenStore.getInstance().setUoken(this, null)
                EntryActivity.openEntryActivitySingle(this)
            }
        }
    }

    /**
     * Sends the current log file as a text/plain multipart "file" part; the call is asynchronous
     * and its result is only logged, with no retry.
     */
    private fun uploadLogs() {
        val file = File(AdvLogDirPath, AdvLogFileBaseName)
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("text/plain".toMediaType()))
        HttpApi.getInstance().upload(woken, part).enqueue(object : Callback<Boolean> {
            override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                LoggerFactory.getLogger(App::class.java.name).info("upload logs ${response.code()}")
            }

            override fun onFailure(call: Call<Boolean>, t: Throwable) {
                LoggerFactory.getLogger(App::class.java.name).error("upload logs fail", t)
            }
        })
    }
}
