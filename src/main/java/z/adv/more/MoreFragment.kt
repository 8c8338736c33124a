/*
 * Drives the "more" screen: app version, logout, language cycling, the user's login, optional host
 * selection and the text-appearance settings. Click handlers and static text are wired once in
 * onViewCreated. onResume subscribes userDataChange to app.userData.onChange and renders the poker
 * links, language and user data; onPause unsubscribes, so updates are handled only while the
 * fragment is resumed. Each render reads an object from app.userData.targetByClassName, keyed by
 * class name, and casts it to the expected Api type.
 */
package z.adv.more

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import org.redundent.kotlin.xml.xml
import z.adv.AdvConstants
import z.adv.EntryActivity
import z.adv.HostSelectionActivity
import z.adv.R
import z.adv.TuneTextAppearanceActivity
import z.adv.app
import z.adv.app.PrefsStore
import z.adv.app.UokenStore
import z.adv.getDownloadRoomLatestLandingUrl
import z.adv.getRoomLabel
import z.adv.makeShowOrGone
import z.adv.setBackgroundResourceAntibug
import z.adv.srv.Api
import z.adv.toHtmlSpanned
import z.adv.utils.copyToClipboardOnClick

class MoreFragment : Fragment(R.layout.fragment_more) {
    companion object {
        fun newInstance(): MoreFragment {
            return MoreFragment()
        }

        /**
         * The map is sorted by language code, and that order decides how taps cycle through it.
         * With a single entry, the switch row is hidden.
         */
        val languageOptions = sortedMapOf("en" to "English")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvPokerApkLinks)
            .movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.tvAppVersion).let {
            it.text = "adv-1.0.9"
            it.copyToClipboardOnClick()
        }
        requireView().findViewById<Button>(R.id.btnLogout).let {
            it.setBackgroundResourceAntibug(R.drawable.bg_btn_register)
            it.setOnClickListener {
                // Logout stops the app first, then clears the stored uoken by setting null, and
                // only then opens the entry screen.
                app.stop()
                UokenStore.getInstance().setUoken(requireContext(), null)
                EntryActivity.openEntryActivitySingle(requireContext())
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.languageSwitchLayout).apply {
            makeShowOrGone(languageOptions.size > 1)
        }
        requireView().findViewById<View>(R.id.tapToSwitchLanguage).let {
            it.setOnClickListener {
                val currentLang = PrefsStore.instance.getLang(requireContext())
                val newLangIdx =
                    (languageOptions.keys.toMutableList().indexOf(currentLang) + 1) % languageOptions.size
                val newLang = languageOptions.keys.toMutableList()[newLangIdx]
                PrefsStore.instance.setLang(requireContext(), newLang)
                // The activity is recreated so its views are rebuilt after the stored language
                // changes.
                activity?.recreate()
            }
        }

        requireView().findViewById<TextView>(R.id.tvUserLogin).let {
            it.copyToClipboardOnClick()
        }

        requireView().findViewById<TextView>(R.id.openHostSelection).apply {
            makeShowOrGone(AdvConstants.allowHostSelection)
        }
        requireView().findViewById<TextView>(R.id.openHostSelection).setOnClickListener {
            startActivity(Intent(requireContext(), HostSelectionActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.hintTextAppearanceLayout)
            .setOnClickListener {
                startActivity(Intent(requireContext(), TuneTextAppearanceActivity::class.java))
            }
    }

    override fun onResume() {
        super.onResume()
        // The -= in onPause passes a reference to the same function on the same fragment, so it
        // can remove this subscription.
        app.userData.onChange += this::userDataChange
        renderPokerLinks()
        renderLanguageSettings()
        renderUserBasicData()
    }

    override fun onPause() {
        super.onPause()
        app.userData.onChange -= this::userDataChange
    }

    /**
     * Dispatches on the runtime type of the changed object. Other types are ignored.
     */
    private fun userDataChange(obj: Any) {
        if (obj is Api.GlobalData) {
            renderPokerLinks()
        } else if (obj is Api.UserBasicData) {
            renderUserBasicData()
        }
    }

    private fun renderPokerLinks() {
        // The non-null cast throws if the entry is absent or has another type. The same holds for
        // the casts at 194 and 226.
        val globalData =
            app.userData.targetByClassName[Api.GlobalData::class.java.name] as Api.GlobalData
        val pokerApps = globalData.pokerApps
        val lines = mutableListOf<String>()
        // A link is added only when both version and url are non-empty and the user's accessible
        // rooms contain the room. The href comes from getDownloadRoomLatestLandingUrl, so url only
        // gates the link.
        fun addLink(what: Api.AdvRoom, version: String, url: String) {
            val userRooms =
                (app.userData.targetByClassName[Api.UserAccessibleRoomsData::class.java.name] as Api.UserAccessibleRoomsData).roomsList
            if (version.isNotEmpty() && url.isNotEmpty() && userRooms.contains(what)) {
                // Builds a single anchor element, rendered without pretty formatting so that lines
                // can be joined directly.
                lines.add(xml("a") {
                    attribute(
                        "href",
                        getDownloadRoomLatestLandingUrl(what)
                    )
                    text(resources.getRoomLabel(what) + " apk " + version)
                }.toString(false))
            }
        }
        addLink(Api.AdvRoom.AdvRoomPokerMaster, pokerApps.pmVersion, pokerApps.pmUrl)
        addLink(Api.AdvRoom.AdvRoomPPP, pokerApps.pppVersion, pokerApps.pppUrl)
        addLink(Api.AdvRoom.AdvRoomUPoker, pokerApps.upoVersion, pokerApps.upoUrl)
        addLink(Api.AdvRoom.AdvRoomPbr, pokerApps.pbrVersion, pokerApps.pbrUrl)
        addLink(Api.AdvRoom.AdvRoomPka, pokerApps.pkaVersion, pokerApps.pkaUrl)
        addLink(Api.AdvRoom.AdvRoomWmx, pokerApps.wmxVersion, pokerApps.wmxUrl)
        requireView().findViewById<TextView>(R.id.tvPokerApkLinks).let { tvPokerApkLinks ->
            // the links view is kept hidden; its text is still filled in
            tvPokerApkLinks.makeShowOrGone(false)
            // With no lines, the view keeps whatever text it had before.
            if (lines.any()) {
                // The anchors are joined with line breaks and turned into a Spanned. The
                // LinkMovementMethod set in onViewCreated makes them clickable.
                tvPokerApkLinks.text = lines.joinToString("<br>").toHtmlSpanned()
            }
        }
    }

    private fun renderLanguageSettings() {
        val lang = PrefsStore.instance.getLang(requireContext())
        // A stored code that is not in the map yields null here.
        requireView().findViewById<TextView>(R.id.curLang).text = languageOptions[lang]
    }

    private fun renderUserBasicData() {
        // Shows the phone value from UserBasicData in the login view.
        requireView().findViewById<TextView>(R.id.tvUserLogin)!!.let { tv ->
            tv.text =
                (app.userData.targetByClassName[Api.UserBasicData::class.java.name] as Api.UserBasicData).phone
        }
    }
}
