package z.adv

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.protobuf.MessageLite
import com.rarepebble.colorpicker.ColorPickerView
import java.io.DataOutputStream
import java.net.Socket
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import z.adv.app.AdvTextAppearanceSettings
import z.adv.app.PrefsStore
import z.adv.srv.Api
import z.adv.srv.Api.ApiCmdCode
import z.adv.tabs.TabsActivity

class OverlayTest : AppTest() {
    private lateinit var login: String

    private fun started(): TabsActivity {
        login = signedInUser()
        launch()
        return waitFor()
    }

    private fun send(code: ApiCmdCode, msg: MessageLite) = server.send(login, code, msg)

    private fun event(code: Api.ScSimpleEventCode) = send(ApiCmdCode.CmdScSimpleEvent, Api.ScSimpleEvent.newBuilder().setCode(code).build())

    /** A view of the windows the app added, such as the overlays. */
    private fun <T : View> overlay(id: Int): T? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.firstNotNullOfOrNull { it.findViewById<T>(id) }

    private fun text(id: Int) = overlay<TextView>(id)?.text?.toString()

    private fun sp(view: TextView, size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, view.resources.displayMetrics)

    @Test
    fun overlaysShowHintsEventsTextsAndTheConnectionState() {
        started()
        idleUntil("connected indicator") { overlay<View>(R.id.imgCloudDisconnectedIndicator)?.visibility == View.INVISIBLE }
        assertEquals(View.INVISIBLE, overlay<View>(R.id.imgServiceOnIndicator)!!.visibility)

        send(ApiCmdCode.CmdScHeroMoveHint, Api.ScHeroMoveHint.newBuilder().setText("Raise to 3").build())
        idleUntil("hint") { text(R.id.overlay_decision_text) == "Raise to 3" }
        send(ApiCmdCode.CmdScHeroMoveHint, Api.ScHeroMoveHint.newBuilder().setV2(true).setActionType(Api.PokerActionType.RAISE)
            .setDisplayCents(250).setLowQuality(true).build())
        idleUntil("v2 hint") { text(R.id.overlay_decision_text) == "Raise 2.50\n(*low quality*)" }
        send(ApiCmdCode.CmdScHeroMoveHint, Api.ScHeroMoveHint.newBuilder().setV2(true).setActionType(Api.PokerActionType.CALL).setDisplayCents(300).build())
        idleUntil("whole amount") { text(R.id.overlay_decision_text) == "Call 3" }
        send(ApiCmdCode.CmdScHeroPrefold, Api.ScHeroPrefold.getDefaultInstance())
        idleUntil("prefold") { text(R.id.overlay_decision_text) == "Prefold" }

        val aiError = app.getString(R.string.backendError_AINotAvailable)
        val exit = app.getString(R.string.mustExitTheTable) + " " + app.getString(R.string.aiError_UnsupportedGameType)
        event(Api.ScSimpleEventCode.EvtAiNotAvailableForYourGameAccount)
        event(Api.ScSimpleEventCode.EvtTransOnUnsupportedTableType)
        event(Api.ScSimpleEventCode.EvtTransOnUnsupportedTableType)
        idleUntil("errors") { text(R.id.overlay_table_error_text) == "$aiError\n$exit" }
        assertEquals("", text(R.id.overlay_decision_text)!!.trim())
        event(Api.ScSimpleEventCode.EvtTransOnTableOpened)
        idleUntil("errors cleared") { text(R.id.overlay_table_error_text) == " " }

        send(ApiCmdCode.CmdScShowText, Api.ScShowText.newBuilder().setText("Table closes soon").build())
        idleUntil("shown text") { text(R.id.overlay_error_text)?.trim() == "Table closes soon" }

        server.shutdown()
        idleUntil("disconnected indicator") { overlay<View>(R.id.imgCloudDisconnectedIndicator)?.visibility == View.VISIBLE }
    }

    @Test
    fun tunedHintAppearanceIsSavedAndPickedUpByTheHint() {
        val tabs = started()
        send(ApiCmdCode.CmdScHeroMoveHint, Api.ScHeroMoveHint.newBuilder().setText("Bet 5").build())
        idleUntil("hint") { text(R.id.overlay_decision_text) == "Bet 5" }
        val hint = overlay<TextView>(R.id.overlay_decision_text)!!
        assertEquals(sp(hint, 20f), hint.textSize, 0.01f)
        assertEquals(0xff0aac0a.toInt(), hint.currentTextColor)

        tabs.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.bottom_nav_menu_action_more
        idleUntil("more tab") { tabs.findViewById<View>(R.id.hintTextAppearanceLayout) != null }
        tabs.findViewById<View>(R.id.hintTextAppearanceLayout).performClick()
        val tune = waitFor<TuneTextAppearanceActivity>()
        val size = tune.findViewById<SeekBar>(R.id.seekBarTextSize)
        size.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
        tune.findViewById<SeekBar>(R.id.seekBarTextStyle).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
        val picker = tune.findViewById<ColorPickerView>(R.id.colorPicker)
        val before = PrefsStore.instance.getHintTextAppearance(app).color
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.width / 2f, picker.height / 4f, 0))
        assertNotEquals(before, picker.color)

        val saved = PrefsStore.instance.getHintTextAppearance(app)
        assertEquals(AdvTextAppearanceSettings(picker.color, size.progress + 10f, Typeface.ITALIC), saved)
        assertEquals(sp(hint, saved.sizeSp), hint.textSize, 0.01f)
        assertEquals(saved.color, hint.currentTextColor)
        assertEquals(Typeface.ITALIC, hint.typeface.style)

        // Read under a locale that lowercases I otherwise, the saved appearance is still found.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr"))
        try {
            assertEquals(saved, PrefsStore.instance.getHintTextAppearance(app))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun roomDataOverLoopbackIsForwardedAndTheAiEventShowsOnTheTable() {
        started()
        var events = 0
        app.rtmApi.onMessage += { if (it is Api.ScSimpleEvent) events++ }
        Socket("127.0.0.1", AdvConstants.pmAcceptorPort).use { socket ->
            val out = DataOutputStream(socket.getOutputStream())
            repeat(2) {
                val header = """{"ndatas":2,"room":"PokerMaster"}""".toByteArray()
                out.writeInt(header.size)
                out.write(header)
                for (data in listOf(byteArrayOf(1, 2, 3), byteArrayOf(4))) {
                    out.writeInt(data.size)
                    out.write(data)
                }
            }
            out.flush()
            idleUntil("the AI event for both messages") { events == 2 }
        }
        assertEquals(app.getString(R.string.backendError_AINotAvailable), text(R.id.overlay_table_error_text))
    }
}
