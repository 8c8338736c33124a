/*
 * Tests of app-wide services. They cover saving the first-run mark from the two deferred deep link
 * answers and carrying its agent into registration, and the parsing rules for agent info. They
 * also cover uploading the log file when the server asks, restarting a screen after a language
 * change, localizing coded backend strings, and the QR dialog with its copy button. Each test
 * builds on the AppTest base and its stub server.
 */
package z.adv

import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.slf4j.LoggerFactory
import z.adv.app.DeferredDeeplinkCollector
import z.adv.app.Mark
import z.adv.app.PrefsStore
import z.adv.auth.AuthActivity
import z.adv.register.RegisterActivity
import z.adv.srv.Api
import z.adv.utils.localizeBackendString

class AppServicesTest : AppTest() {
    private val prefs get() = PrefsStore.instance

    /**
     * Builds the JSON of a Facebook deferred deep link whose targetUri carries the given query
     * parameters.
     */
    private fun fbLink(query: String) = GSON.toJson(mapOf("targetUri" to "https://links.example/i?$query"))

    @Test
    fun firstRunMarkCarriesAgentIntoRegistration() {
        // A fresh install: nothing answered yet (the stand-ins may have answered "no link" already).
        app.getSharedPreferences("advprefs", Context.MODE_PRIVATE).edit().remove("first_run_processed")
            .remove("mark_json").remove("yam_deferred_deeplink").remove("fb_deferred_deeplink").commit()
        // Running onCreate again after the clear takes the first-run path, subscribing to the deep
        // link preferences anew.
        app.onCreate()
        prefs.setYamDD(app, GSON.toJson(mapOf("adv_agent_id" to "42", "adv_agent_code" to "yc")))
        // Idling runs any posted save; the mark stays absent because the Facebook answer is still
        // missing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Mark.fromPrefs(app))
        prefs.setFbDD(app, fbLink("adv_agent_id=77&adv_agent_code=fc"))
        // With both answers stored, the posted save writes the mark; here the Facebook values 77
        // and fc are the ones kept over 42 and yc.
        idleUntil("the mark") { Mark.fromPrefs(app) != null }
        assertEquals(77L, Mark.fromPrefs(app)!!.agentId)
        assertEquals("fc", Mark.fromPrefs(app)!!.agentCode)

        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.findViewById<EditText>(R.id.input_phone).setText("+12025550199")
        reg.findViewById<EditText>(R.id.input_password).setText("secret1")
        reg.findViewById<Button>(R.id.btn_beginReg).performClick()
        waitFor<RegisterVerifyActivity>()
        // The server records agent 77 for the registering phone, so the saved mark reached the
        // registration request.
        assertEquals(77L, server.agentFor("+12025550199"))
    }

    @Test
    fun agentInfoParseRules() {
        // Stores both answers and then parses them together, as the first-run save does.
        fun info(yam: String, fb: String): DeferredDeeplinkCollector.AgentInfoFromDeeplink {
            prefs.setYamDD(app, yam)
            prefs.setFbDD(app, fb)
            return DeferredDeeplinkCollector.instance.getAgentInfo(app)
        }
        val yamOnly = GSON.toJson(mapOf("adv_agent_id" to "42", "adv_agent_code" to "yc"))
        // An empty Facebook answer leaves the Yandex id and code, with the first flag set.
        assertEquals(DeferredDeeplinkCollector.AgentInfoFromDeeplink(42, "yc", true, false), info(yamOnly, "{}"))
        // A non-numeric id in the link skips its code too; a zero id counts as none.
        assertEquals(DeferredDeeplinkCollector.AgentInfoFromDeeplink(42, "yc", true, false),
            info(yamOnly, fbLink("adv_agent_id=x&adv_agent_code=fc")))
        // Both ids are "0", so no id is taken, yet the Facebook code fc is kept and the second
        // flag is set.
        assertEquals(DeferredDeeplinkCollector.AgentInfoFromDeeplink(null, "fc", false, true),
            info(GSON.toJson(mapOf("adv_agent_id" to "0")), fbLink("adv_agent_id=0&adv_agent_code=fc")))
        // Two empty answers give no id, no code and both flags false.
        assertEquals(DeferredDeeplinkCollector.AgentInfoFromDeeplink(null, null, false, false), info("{}", "{}"))
    }

    @Test
    fun backendRequestUploadsTheLogFile() {
        val login = signedInUser()
        launch()
        // Contacts having arrived shows the realtime connection is live before the server sends
        // its request.
        idleUntil("connected") { app.started && app.userData.TargetOf<Api.ContactsData>().contactsCount > 0 }
        val marker = "marker-${System.nanoTime()}"
        LoggerFactory.getLogger(AppServicesTest::class.java.name).info(marker)
        // The marker has to be in the log file before the request, so the uploaded content can be
        // compared with it.
        assertTrue(File(app.filesDir, "logs/adv.log").readText().contains(marker))
        // ScSendLogs makes the app upload its current log file to the server.
        server.send(login, Api.ApiCmdCode.CmdScSendLogs, Api.ScSendLogs.getDefaultInstance())
        idleUntil("the upload") { server.uploads.isNotEmpty() }
        assertTrue(server.uploads.single().readText().contains(marker))
    }

    @Test
    fun changedLanguageRestartsTheScreen() {
        val locale = Locale.getDefault()
        try {
            val screen = Robolectric.buildActivity(AuthActivity::class.java).setup()
            // A pause and resume without a language change keeps the screen.
            screen.pause().resume()
            assertFalse(screen.get().isFinishing)
            prefs.setLang(app, "de")
            // After setLang, resuming finishes the screen and starts the same activity again under
            // the new locale.
            screen.pause().resume()
            assertTrue(screen.get().isFinishing)
            val restarted = waitFor<AuthActivity>()
            assertEquals(screen.get().intent.component, restarted.intent.component)
            assertEquals("de", restarted.resources.configuration.locales[0].language)
        } finally {
            // Puts back the JVM default locale for the tests that follow.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun backendStringsWithCodeAreLocalized() {
        // These resources resolve only STR_COPY, as a string of the app package, to generic_copy
        // and give 0 for every other name.
        val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getIdentifier(name: String?, defType: String?, defPackage: String?) =
                if (name == "STR_COPY" && defType == "string" && defPackage == app.packageName) R.string.generic_copy else 0
        }
        val ctx = object : ContextWrapper(app) {
            override fun getResources() = res
        }
        // A known code before the colon gives the localized string, an unknown code gives the text
        // after the colon, and a bare code or a text with no leading code stays as is.
        assertEquals(app.getString(R.string.generic_copy), localizeBackendString(ctx, "STR_COPY:Copy it"))
        assertEquals("Fallback", localizeBackendString(ctx, "STR_MISSING:Fallback"))
        assertEquals("STR_COPY", localizeBackendString(ctx, "STR_COPY"))
        assertEquals("Note: STR_COPY", localizeBackendString(ctx, "Note: STR_COPY"))
    }

    @Test
    fun qrDialogShowsTheCodeAndCopiesTheValue() {
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        showQrCodeWithCopyBtn(activity, "TAddr-0123456789")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Collects every ImageView in the view tree, depth first.
        fun images(v: View): List<ImageView> = when (v) {
            is ImageView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
            else -> emptyList()
        }
        val bitmap = images(dialog.window!!.decorView).mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.single()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Reads the dialog's bitmap back with zxing, so the test checks what the image encodes,
        // not just that an image exists.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("TAddr-0123456789", decoded.text)
        assertTrue("TAddr-0123456789" in texts(dialog.window!!.decorView))

        // The negative button copies the shown value to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("TAddr-0123456789", clip.getItemAt(0).text.toString())
    }
}
