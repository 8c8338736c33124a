package z.adv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import z.adv.app.UokenStore
import z.adv.srv.HttpApi
import z.adv.stubserver.StubServer
import z.adv.stubserver.StubTls

/**
 * The app as Android runs it: the App from the manifest, the backend stand-in reached through the
 * app's own server setting, the overlay permission given, and activities created as they are started.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: App get() = App.instance
    val activities = mutableListOf<Activity>()

    @Before
    fun startServer() {
        // Granted by default; without it, launch stops at PermissionsActivity.
        ShadowSettings.setCanDrawOverlays(true)
        server = StubServer().apply { start() }
        // The app reaches the server only through its own host setting, as a user's server choice
        // would.
        AdvConstants.changeHost(server.hostAndPort)
    }

    @After
    fun stopServer() {
        // The app stops before the server, so its connections do not fail mid-test and retry.
        app.stop()
        server.shutdown()
    }

    /** A bare server on loopback with the stand-in's certificate, giving each request answer's response. */
    fun tlsServer(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        // The server's certificate is reused, so the app accepts this server just as it accepts
        // the main one.
        useHttps(HandshakeCertificates.Builder().heldCertificate(StubTls.trust()).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        // Port 0 takes any free port; read it back from port.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Runs the main looper until cond holds. */
    fun idleUntil(what: String, timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Activities started during this turn are created before cond is tested, so cond can
            // see them.
            follow()
            if (cond()) return
            // The message names the current screen, which usually tells where the flow stopped.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on ${current()?.javaClass?.simpleName}")
            // The sleep gives network and background threads time to post their results to the
            // looper.
            Thread.sleep(20)
        }
    }

    /** Creates each activity the app started since the last call, as Android would. */
    fun follow() {
        while (true) {
            // Drains every pending start and returns once none is left.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup runs create, start, resume and visible, as a real start would.
            activities += Robolectric.buildActivity(cls, intent).setup().get()
        }
    }

    /**
     * The newest activity that is neither finishing nor destroyed; null when none is left.
     */
    fun current(): Activity? = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }

    inline fun <reified T : Activity> waitFor(timeoutMs: Long = 30000): T {
        idleUntil(T::class.java.simpleName, timeoutMs) { current() is T }
        return current() as T
    }

    /** The launcher activity, started as the launcher starts it. */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), EntryActivity::class.java.name)
        // Started with the launcher's action and category, so the entry screen sees the intent a
        // launcher sends.
        activities += Robolectric.buildActivity(EntryActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        follow()
        return current()!!
    }

    /** A user the stand-in knows, with the app's stored token as a log in leaves it. */
    fun signedInUser(login: String = "+12025550123", password: String = "secret1"): String {
        server.addUser(login, password)
        // The token comes from a real request, so the server accepts it later.
        val uoken = HttpApi.getInstance().generateUoken(login, password).execute().body()!!
        UokenStore.getInstance().setUoken(app, uoken)
        return login
    }

    fun texts(activity: Activity = current()!!): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        // Hidden views and their children count for nothing, so texts are what a user would see.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
