/*
 * Shows a screen for a connected room, with the room's icon and label, a button that launches the
 * room's app, and a disconnect button. Disconnect and back both send the same stop command instead
 * of closing the screen. The screen closes only when a later user data change shows the room is
 * gone from the serviced apps set. That check runs only while the activity is resumed.
 */
package z.adv.poker_app_connected

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import java.io.Serializable
import z.adv.BaseActivity
import z.adv.R
import z.adv.app
import z.adv.getRoomAppPackage
import z.adv.getRoomIcon
import z.adv.getRoomLabel
import z.adv.srv.Api

class PokerAppConnectedActivity : BaseActivity() {

    private lateinit var room: Api.AdvRoom
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poker_app_connected)
        // onCreate throws here if the intent lacks the room extra; build the intent with
        // getActivityIntent.
        room = intent.getSerializableExtra(BUNDLE_ROOM) as Api.AdvRoom

        supportActionBar?.hide()

        val imageView = findViewById<ImageView>(R.id.appIconImageView)

        imageView.setImageResource(getRoomIcon(room))

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { onBackPressed() }

        findViewById<AppCompatButton>(R.id.openPokerAppButton).setOnClickListener {
            val pokerAppPackage = getRoomAppPackage(room)
            // Nothing happens if the room has no known package.
            if (pokerAppPackage != null) {
                // Returns null when the package is not installed or has no launcher activity, and
                // then the tap is ignored.
                val launchIntent = packageManager.getLaunchIntentForPackage(pokerAppPackage)
                if (launchIntent != null) {
                    startActivity(launchIntent)
                }
            }
        }

        // Same path as back: a stop request, with closing left to the change listener.
        findViewById<AppCompatButton>(R.id.disconnectPokerAppButton).setOnClickListener {
            onBackPressed()
        }

        val roomLabel = resources.getRoomLabel(room)

        findViewById<TextView>(R.id.openAppTextView).text =
            getString(R.string.open_app_and_start_winning, roomLabel)
        // These button texts are built in code, so they stay in English whatever the string
        // resources hold.
        findViewById<AppCompatButton>(R.id.openPokerAppButton).text = "Open $roomLabel"
        findViewById<AppCompatButton>(R.id.disconnectPokerAppButton).text =
            "Disconnect $roomLabel"
    }

    // Stops the app service; the activity finishes once the room leaves the serviced set.
    override fun onBackPressed() {
        app.rtmApi.send(
            Api.ApiCmdCode.CmdCsToggleAppService, Api.CsToggleAppService.newBuilder()
                .setRoom(room)
                .setStarted(0)
                .build()
        )
    }

    override fun onResume() {
        super.onResume()
        // Added on resume and removed on pause; a removal of the room while paused is only noticed
        // at the next change of one of the watched types.
        app.userData.onChange += ::userDataChange
    }

    override fun onPause() {
        super.onPause()
        app.userData.onChange -= ::userDataChange
    }

    private fun userDataChange(data: Any) {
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
            val intent = Intent(context, PokerAppConnectedActivity::class.java)
            intent.putExtra(BUNDLE_ROOM, room as Serializable)
            return intent
        }
    }
}
