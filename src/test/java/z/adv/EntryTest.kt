package z.adv

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import z.adv.app.UokenStore
import z.adv.auth.AuthActivity
import z.adv.login.LoginActivity
import z.adv.register.RegisterActivity
import z.adv.tabs.TabsActivity

class EntryTest : AppTest() {
    @Test
    fun withoutOverlayPermissionThePermissionScreenAsksAndAGrantReturnsToEntry() {
        ShadowSettings.setCanDrawOverlays(false)
        val permissions = launch()
        assertTrue(permissions is PermissionsActivity)
        // The settings request starts only after main looper time passes on the permission screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)

        ShadowSettings.setCanDrawOverlays(true)
        // A granted result finishes the permission screen and the entry goes on to welcome.
        shadowOf(permissions).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(permissions.isFinishing)
        waitFor<AuthActivity>()
    }

    @Test
    fun withoutAUsableTokenWelcomeOpens() {
        val first = launch()
        assertTrue(first is AuthActivity)

        // A token the server does not know leads back to welcome without starting the app.
        UokenStore.getInstance().setUoken(app, "unknown-token")
        launch()
        idleUntil("welcome again") { current() is AuthActivity && current() !== first }
        assertTrue(!app.started)
    }

    @Test
    fun aKnownTokenOpensTabsWithTheAppStarted() {
        signedInUser()
        launch()
        waitFor<TabsActivity>()
        assertTrue(app.started)
    }

    @Test
    fun serverDownShowsRetryTextAndServerSelection() {
        signedInUser()
        // With the server shut down before launch, the very first connection fails.
        server.shutdown()
        val entry = launch()
        val failed = app.getString(R.string.Register_reconnectFailTryingAgain_textLabel)
        idleUntil("retry text") { entry.findViewById<TextView>(R.id.statusText).text == failed }
        val hostSelection = entry.findViewById<Button>(R.id.openHostSelection)
        assertEquals(View.VISIBLE, hostSelection.visibility)
        hostSelection.performClick()
        waitFor<HostSelectionActivity>()
    }

    @Test
    fun retriesStopOnceTheEntryScreenIsDestroyed() {
        signedInUser()
        // The server answers every request with 503 over a certificate the app accepts, so the
        // failure is the HTTP answer, not the TLS handshake.
        val failing = tlsServer { MockResponse().setResponseCode(503) }
        AdvConstants.changeHost("localhost:${failing.port}")
        try {
            val entry = Robolectric.buildActivity(EntryActivity::class.java).setup()
            val failed = app.getString(R.string.Register_reconnectFailTryingAgain_textLabel)
            idleUntil("the first failure") { entry.get().findViewById<TextView>(R.id.statusText).text == failed }
            entry.pause().stop().destroy()
            // Three seconds of looper time plus one of real time after destroy bring no second
            // request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            Thread.sleep(1000)
            assertEquals(1, failing.requestCount)
        } finally {
            failing.shutdown()
        }
    }

    @Test
    fun welcomeOpensLogInRegisterAndSupportAndHasThreeSlides() {
        val auth = launch() as AuthActivity
        assertEquals(3, auth.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(3, auth.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        // Welcome stays under each screen it opens, so its buttons can still be clicked in turn.
        auth.findViewById<View>(R.id.logInButton).performClick()
        waitFor<LoginActivity>()
        auth.findViewById<View>(R.id.registerButton).performClick()
        waitFor<RegisterActivity>()
        auth.findViewById<View>(R.id.supportTextView).performClick()
        waitFor<GuestSprtActivity>()
    }
}
