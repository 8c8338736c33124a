package z.adv

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import z.adv.app.PrefsStore

class GuestAndHostTest : AppTest() {
    @Test
    @Config(qualifiers = "de")
    fun guestContactsAreTheSiteLinkThenTheStandInsSupportContactsInTheUsersLanguage() {
        launch().findViewById<View>(R.id.supportTextView).performClick()
        val guest = waitFor<GuestSprtActivity>()
        val list = guest.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
        idleUntil("the stand-in's contacts") { list.adapter!!.itemCount > 1 && list.childCount == list.adapter!!.itemCount }
        // WhatsApp (support; en, ru) is not for German; pay.example (payment) is not support.
        assertEquals(listOf(app.getString(R.string.lt_contact_support), "https://mainsite.example", "@adv_support_example"), texts(guest))
    }

    @Test
    fun tappingAServerChangesTheHostAndMarksIt() {
        app.startActivity(Intent(app, HostSelectionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val screen = waitFor<HostSelectionActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.serverList)
        fun marked() = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.active_indicator).visibility == View.VISIBLE }
        idleUntil("the server list") { list.childCount == AdvConstants.allHosts.size }
        assertEquals(listOf(false, false), marked())

        val (label, host) = AdvConstants.allHosts[1]
        assertEquals(label, list.getChildAt(1).findViewById<TextView>(R.id.serverDesc).text.toString())
        list.getChildAt(1).performClick()
        assertEquals(host, AdvConstants.host)
        assertEquals(host, PrefsStore.instance.getServer(app))
        idleUntil("the mark") { marked() == listOf(false, true) }
    }
}
