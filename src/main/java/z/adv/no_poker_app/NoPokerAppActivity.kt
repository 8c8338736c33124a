/*
 * Shows a screen for one room passed in the launch intent, with Telegram and WhatsApp buttons
 * shown only when the logged-in user has a contact of that type. Back does not close the screen
 * directly; it asks the server to stop service for the room. While resumed, the activity watches
 * user data changes and finishes once the serviced apps set no longer lists the room.
 */
package z.adv.no_poker_app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import java.io.Serializable
import z.adv.BaseActivity
import z.adv.ContactScope
import z.adv.R
import z.adv.app
import z.adv.getContactsForLoggedInUser
import z.adv.openUrl
import z.adv.srv.Api

class NoPokerAppActivity : BaseActivity() {
    private lateinit var room: Api.AdvRoom
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_poker_app)
        // The extra must be present, since a null result makes this cast throw; getActivityIntent
        // sets it.
        room = intent.getSerializableExtra(BUNDLE_ROOM) as Api.AdvRoom

        supportActionBar?.hide()

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { onBackPressed() }

        val appContacts = getContactsForLoggedInUser(ContactScope.ANY)

        // find takes the first matching contact, so if there are several Telegram contacts only
        // the first URL is used.
        val telegramContact = appContacts.find { it.type == Api.ContactType.Telegram }
        if (telegramContact != null) {
            findViewById<LottieAnimationView>(R.id.telegramButton).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.telegramButton).setOnClickListener {
                openUrl(telegramContact.url)
            }
        } else {
            // GONE rather than INVISIBLE, so the missing button takes no layout space.
            findViewById<LottieAnimationView>(R.id.telegramButton).visibility = View.GONE
        }

        val whatsappContact = appContacts.find { it.type == Api.ContactType.WhatsApp }
        if (whatsappContact != null) {
            findViewById<LottieAnimationView>(R.id.whatsAppButton).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.whatsAppButton).setOnClickListener {
                openUrl(whatsappContact.url)
            }
        } else {
            findViewById<LottieAnimationView>(R.id.whatsAppButton).visibility = View.GONE
        }
    }

    // Stops the app service; the activity finishes once the room leaves the serviced set.
    override fun onBackPressed() {
        app.rtmApi.send(
            Api.ApiCmdCode.CmdCsToggleAppService,
            Api.CsToggleAppService.newBuilder()
                .setRoom(room)
                .setStarted(0)
                .build()
        )
    }

    override fun onResume() {
        super.onResume()
        // The handler is added on resume and removed on pause, so changes made while paused are
        // not seen and nothing is rechecked on resume. Removal works because the two bound
        // references to the same method on the same instance compare equal.
        app.userData.onChange += ::userDataChange
    }

    override fun onPause() {
        super.onPause()
        app.userData.onChange -= ::userDataChange
    }

    private fun userDataChange(data: Any) {
        // Only these three data types trigger the room check; any other change is ignored.
        if (data is Api.ServicedAppsSet || data is Api.UserAccessibleRoomsData || data is Api.GlobalData) {
            finishActivityIfPokerAppNotRunning()
        }
    }

    private fun finishActivityIfPokerAppNotRunning() {
        val servicedAppSet =
            app.userData.targetByClassName[Api.ServicedAppsSet::class.java.name] as Api.ServicedAppsSet
        if (!servicedAppSet.roomsList.contains(room)) {
            finish()
        }
    }

    companion object {
        private const val BUNDLE_ROOM = "room"
        fun getActivityIntent(context: Context, room: Api.AdvRoom): Intent {
            val intent = Intent(context, NoPokerAppActivity::class.java)
            // The cast selects the Serializable overload of putExtra, which matches
            // getSerializableExtra in onCreate.
            intent.putExtra(BUNDLE_ROOM, room as Serializable)
            return intent
        }
    }
}
