/*
 * Shows up to three floating windows over other apps (a status indicator, a per-table decision and
 * error panel, and a global error panel). Each is built lazily on first access from its layout
 * resource and cached in a map keyed by that resource. Each overlay joins an inflated view, a
 * helper that copies a state object onto the view's widgets, and that mutable state. Callers edit
 * state only through changeState, which redraws at once. When the edit adds a timed message,
 * changeState also posts a second redraw for after the message expires, so the stale text
 * disappears.
 */
package z.adv.app

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import z.adv.R
import z.adv.makeShowOrInvis
import z.adv.mainLoopPost
import z.adv.srv.Api

class Overlays(private val contextProvider: ()->Context) {
    /**
     * Calls the provider on every access, so each lookup uses whatever context the provider
     * returns at that moment.
     */
    private val context: Context
        get() {
            return contextProvider()
        }

    /**
     * Keyed by layout resource id, so each kind of overlay exists at most once until close empties
     * the map.
     */
    private val overlays = mutableMapOf<Int, IMyOverlay>()
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        /**
         * Per thread, so the value set by needRedraw during a changeState lambda is read back by
         * that same changeState on the same thread.
         */
        private val needRedrawThreadLocal = ThreadLocal<Long>()

        // Requests a delayed second redraw of the overlay whose state is currently being changed
        fun needRedraw(delay: Long) {
            needRedrawThreadLocal.set(delay)
        }
    }

    fun close() {
        // Each overlay removes its own window and lets its helper unsubscribe; clearing the map
        // means the next statusView, tableView or globalView access builds a fresh overlay.
        overlays.forEach{ (_, o) -> o.close() }
        overlays.clear()
    }

    interface IHelper<TState> {
        fun applyStateChanges(state: TState)
        fun close() {}
    }

    class StatusViewHelper(private val view: View, ): IHelper<StatusViewState> {
        val imgServiceOnIndicator = view.findViewById(R.id.imgServiceOnIndicator) as ImageView
        val imgCloudDisconnectedIndicator = view.findViewById(R.id.imgCloudDisconnectedIndicator) as ImageView

        override fun applyStateChanges(state: StatusViewState) {
            // Cloud disconnection takes precedence: with serviceOn true and cloudDisconnected
            // true, only the disconnected indicator is shown.
            imgServiceOnIndicator.makeShowOrInvis(
                state.serviceOn && !state.cloudDisconnected
            )
            imgCloudDisconnectedIndicator.makeShowOrInvis(state.cloudDisconnected)
        }
    }

    class StatusViewState {
        var serviceOn = false
        var cloudDisconnected = true
    }

    class TableViewHelper(view: View):
        IHelper<TableViewState> {
        val error = view.findViewById(R.id.overlay_table_error_text) as TextView
        val decision = view.findViewById(R.id.overlay_decision_text) as TextView

        override fun applyStateChanges(state: TableViewState) {
            // Unexpired temporary errors come first in sorted order, then the sorted lifespan
            // errors, one per line. If every temporary error has expired and there are no lifespan
            // errors, the join yields an empty string.
            error.textKeepingHeight = (if (!state.tmpErrors.any() && !state.lifespanErrors.any()) ""
                else state.tmpErrors
                    .filter { (_, until) -> until > System.currentTimeMillis() }
                    .map { (msg, _) -> msg }
                    .sorted()
                    .plus(state.lifespanErrors.sorted())
                    .joinToString("\n")
            )
            decision.textKeepingHeight = state.decision
        }

        init {
            applyCurHintStyle()
            // Subscribes so the decision text restyles live when the hint appearance preference
            // changes; close removes this subscription.
            PrefsStore.instance.onChange += ::onPrefsChanged
        }

        override fun close() {
            super.close()
            PrefsStore.instance.onChange -= ::onPrefsChanged
        }

        private fun onPrefsChanged(prefName: PrefsStore.PrefName) {
            if (prefName == PrefsStore.PrefName.HINT_TEXT_APPEARANCE) {
                applyCurHintStyle()
            }
        }

        private fun applyCurHintStyle() {
            PrefsStore.instance.getHintTextAppearance(decision.context)
                .applyTo(decision)
        }
    }

    class TableViewState(private val context: Context, var decision: String) {
        /**
         * Maps message text to its expiry time in epoch milliseconds. Adding the same text again
         * only pushes its expiry later and never shows a duplicate line.
         */
        val tmpErrors = mutableMapOf<String, Long>()
        /**
         * Each entry stays shown until clearTableLifespanErrors, unlike the timed entries.
         */
        val lifespanErrors = mutableSetOf<String>()

        private fun addTmpError(text: String, liveFor: Long = 5000) {
            tmpErrors[text] = System.currentTimeMillis() + liveFor
            // The extra 500 ms makes the delayed redraw run after the expiry. With the default
            // 5000, an error added at time T expires at T+5000, and the redraw at T+5500 filters
            // it out.
            needRedraw(500 + liveFor)
        }

        private fun clearTmpErrors() {
            tmpErrors.clear()
        }
        private fun addLifespanError(text: String) {
            // Every lifespan error is prefixed with the localized "must exit the table" text.
            lifespanErrors += (context.getString(R.string.mustExitTheTable) + " " + text)
        }

        fun clearTableLifespanErrors() {
            // Clears the timed errors as well, so the table panel's error area is left empty.
            lifespanErrors.clear()
            clearTmpErrors()
        }

        fun unsupportedTable(reason: String) {
            decision = ""
            addLifespanError(reason)
        }
        fun aiLag() {
            decision = ""
            addTmpError(context.getString(R.string.aiLag))
        }
        fun shouldLeaveTable(reason: String) {
            addTmpError(context.getString(R.string.shouldExitTheTable) + " " + reason)
        }
        fun toggleWaitingForHeroCards(waiting: Boolean) {
            decision = if (waiting) {
                context.getString(R.string.waitingForHeroCards)
            } else { "" }
        }
        fun showThinking() {
            decision = "..."
        }
        fun clearDecision() {
            decision = ""
        }
        fun invalidHeroName() {
            addLifespanError(context.getString(R.string.backendError_HeroPlayerNameMismatchesAccountSettings))
        }

        fun aiNotConnected() {
            addTmpError(context.getString(R.string.backendError_AINotAvailable))
        }

        fun licenseErrorForbiddenTableLimit() {
            addTmpError(context.getString(R.string.backendError_YourSubscriptionDoesNotAllowCurrentTableLimit))
        }

        fun errPlayerActedHastly() {
            addTmpError(context.getString(R.string.backendError_errPlayerActedHastly))
        }

        fun errHandPriceUnknown() {
            addTmpError(context.getString(R.string.backendError_errHandPriceUnknown))
        }

        fun errNotEnoughFuelForHand() {
            addTmpError(context.getString(R.string.backendError_errNotEnoughFuelForHand))
        }

        fun tableServicePrice(m: Api.ScTableServicePrice) {
            // Kept on screen for 10000 ms instead of the default, with its follow-up redraw
            // scheduled 10500 ms after the change.
            addTmpError(context.getString(R.string.tableServicePriceForOneHand, m.strHandPrice), 10000)
        }
    }

    class GlobalViewHelper(view: View):
        IHelper<GlobalViewState> {
        val error = view.findViewById(R.id.overlay_error_text) as TextView

        override fun applyStateChanges(state: GlobalViewState) {
            error.textKeepingHeight = (
                listOf(state.gameAccAiError).filter { it != "" }
                    .plus(state.tmpMessages
                        .filter { (_, until) -> until > System.currentTimeMillis() }
                        .map { (msg, _) -> msg }
                        .sorted()
                    )
                    .joinToString("\n")
            )
        }
    }

    class GlobalViewState(var gameAccAiError: String) {
        val tmpMessages = mutableMapOf<String, Long>()

        private fun addTmpMsg(text: String) {
            // Every global message lives 15 s; re-adding the same text resets its expiry.
            tmpMessages[text] = System.currentTimeMillis() + 15000L
            needRedraw(500 + 15000L)
        }

        private fun clearTmpMessages() {
            tmpMessages.clear()
        }

        fun showText(s: String) {
            addTmpMsg(s)
        }
    }

    @Suppress("UNCHECKED_CAST")
    val statusView
        get() = getOverlayTyped<MyOverlay<StatusViewHelper, StatusViewState>>(R.layout.overlay_status)

    @Suppress("UNCHECKED_CAST")
    val tableView
        get() = getOverlayTyped<MyOverlay<TableViewHelper, TableViewState>>(R.layout.overlay_decision)

    @Suppress("UNCHECKED_CAST")
    val globalView
        get() = getOverlayTyped<MyOverlay<GlobalViewHelper, GlobalViewState>>(R.layout.overlay_error)

    @Suppress("UNCHECKED_CAST")
    private fun <T>getOverlayTyped(resource: Int): T {
        return getOverlay(resource) as T
    }

    private fun getOverlay(resource: Int): IMyOverlay {
        // Creates the overlay on first request, which adds its window to the screen as a side
        // effect of MyOverlay's constructor.
        if (!overlays.containsKey(resource)) {
            overlays[resource] = createOverlay(resource)
        }
        return overlays.getValue(resource)
    }

    private fun createOverlay(resource: Int): IMyOverlay {
        // Starts from defaults at (0,0). Each known resource then sets its own offset and gravity,
        // and an unknown resource throws before anything is inflated.
        val params = createTypicalLayoutParams(0, 0)
        fun unknownResourceError(ctx: String): Exception {
            return Exception("createOverlay. unknown resource ${resource} ctx ${ctx}")
        }
        when (resource) {
            R.layout.overlay_decision -> {
                params.x = 10; params.y = 400; params.gravity = Gravity.BOTTOM or Gravity.START
            }
            R.layout.overlay_error -> {
                params.x = 10; params.y = 280; params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            R.layout.overlay_status -> {
                params.x = 24; params.y = 8; params.gravity = Gravity.TOP or Gravity.END
            }
            else -> { throw unknownResourceError("params") }
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the window manager, not a view hierarchy, hosts this
        // view.
        val view = inflater.inflate(resource, null)
        val overlay: IMyOverlay = when (resource) {
            R.layout.overlay_decision -> {
                MyOverlay(view, TableViewHelper(view), TableViewState(context, ""), windowManager, params)
            }
            R.layout.overlay_error -> {
                MyOverlay(view, GlobalViewHelper(view), GlobalViewState(""), windowManager, params)
            }
            R.layout.overlay_status -> {
                MyOverlay(view, StatusViewHelper(view), StatusViewState(), windowManager, params)
            }
            else -> {throw unknownResourceError("create")}
        }
        return overlay
    }

    private fun createTypicalLayoutParams(x: Int, y: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 (O) onward and TYPE_PHONE on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        // Keeps key input and focus with the app underneath, while the view still receives touches
        // for dragging.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.format = PixelFormat.RGBA_8888
        params.gravity = Gravity.BOTTOM or Gravity.START
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.x = x
        params.y = y
        return params
    }

    interface IMyOverlay {
        fun close()
    }

    class MyOverlay<THelper: IHelper<TState>, TState> (
        private val view: View,
        private val helper: THelper,
        private val state: TState,
        private val windowManager: WindowManager,
        private val params: WindowManager.LayoutParams
    ): IMyOverlay, OnTouchListener {
        /**
         * Read by the delayed redraw so a window that has been closed is never drawn into again.
         */
        var closed = false

        init {
            windowManager.addView(view, params)
            this.view.setOnTouchListener(this)
        }

        fun changeState(user: (TState)->Unit) {
            // Resets any delay left from an earlier call, so a delayed redraw is posted only if
            // this particular lambda asks for one.
            needRedrawThreadLocal.set(null)
            user(state)
            helper.applyStateChanges(state)
            // If the lambda adds several timed messages, the last needRedraw call sets the delay.
            // For example, a 10000 ms price message followed by a 5000 ms error leaves only a 5500
            // ms redraw.
            val l = needRedrawThreadLocal.get()
            if (l != null) {
                mainLoopPost(l) {
                    if (!closed) {
                        helper.applyStateChanges(state)
                    }
                }
            }
        }

        override fun close() {
            closed = true
            // The helper is closed after the window is removed, so TableViewHelper stops reacting
            // to preference changes.
            windowManager.removeView(view)
            helper.close()
        }

        /**
         * Finger position and window offset captured at ACTION_DOWN; each move is computed from
         * these and not from the previous move.
         */
        var dragStartRaw = PointF()
        var dragStartParams = Point()
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                dragStartParams.x = params.x
                dragStartParams.y = params.y
                dragStartRaw.x = event.rawX
                dragStartRaw.y = event.rawY
            } else if (event?.action == MotionEvent.ACTION_MOVE) {
                // With END gravity, x counts from the right edge, so the finger's horizontal delta
                // is inverted. For the status overlay at x=24, moving 30 px right gives x=-6.
                val dragToLeft = if ((params.gravity and Gravity.END) == Gravity.END) -1 else 1
                // With BOTTOM gravity, y counts up from the bottom, so the vertical delta is
                // inverted. For the decision overlay at y=400, dragging 50 px down gives y=350.
                val dragToBtm = if ((params.gravity and Gravity.BOTTOM) != Gravity.BOTTOM) 1 else -1
                params.x = dragStartParams.x + ((event.rawX - dragStartRaw.x) * dragToLeft).toInt()
                params.y = dragStartParams.y + ((event.rawY - dragStartRaw.y) * dragToBtm).toInt()
                windowManager.updateViewLayout(view, params)
            }
            // Returns false, so the touch is not consumed and the view's own handling still runs.
            return false
        }
    }

}

// Empty text is replaced by a single space so the view keeps its height
var TextView.textKeepingHeight:CharSequence
    get() = text
    set(value) {
        setText(if(value=="") " " else value)
    }
