/*
 * Shows a list of contacts in a RecyclerView, choosing the source on every resume. A guest whose
 * stored Mark has contacts sees those. A guest without them first sees one fixed web contact. A
 * server request then fetches base64 protobuf contacts, filters them by scope and lists them after
 * that contact. A logged-in user gets getContactsForLoggedInUser(scope). forGuest and scope should
 * be set before the fragment resumes, because renderSupportContact reads them each time. The
 * nested adapter binds each Api.Contact to an icon and name, records a tap event and opens the
 * contact's URL.
 */
package z.adv

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import okhttp3.ResponseBody
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import z.adv.app.Mark
import z.adv.srv.Api
import z.adv.srv.HttpApi

class ContactListFragment : Fragment() {

    /**
     * Selects the guest branches in renderSupportContact; read on every resume, so later changes
     * take effect at the next resume.
     */
    var forGuest = false
    /**
     * Passed to filterContacts and getContactsForLoggedInUser; contacts taken from the stored Mark
     * are not filtered by it.
     */
    var scope:String = ContactScope.ANY


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contact_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
        // No adapter is set here; renderSupportContact installs a new one on each resume,
        // replacing the previous list.
        recyclerView.layoutManager = LinearLayoutManager(context)
        return view
    }

    override fun onResume() {
        super.onResume()
        renderSupportContact()
    }

    private fun renderSupportContact() {
        val ctx = context!!
        val mark = Mark.fromPrefs(ctx)
        val contacts = mark?.contacts

        if (forGuest && contacts != null) {

            //render contacts from mark
            val contactList = contacts.map {
                Api.Contact.newBuilder()
                        .setType(it.type)
                        .setUrl(it.url)
                        .setName(it.name)
                        .build()
            }
            view!!.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).adapter = ContactListAdapter(contactList)
        } else if (forGuest) {
            val mainSiteContact = Api.Contact.newBuilder()
                    .setType(Api.ContactType.Web)
                    .setUrl("https://mainsite.example")
                    .setName("https://mainsite.example")
                    .build()
            // The fixed web contact is shown at once, so the list is not empty while the request
            // runs.
            view!!.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).adapter = ContactListAdapter(listOf(mainSiteContact))

            //get contacts from server
            HttpApi.getInstance().getContactsPbBase64(9, "YOUR_CONTACTS_TOKEN").enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        val base64body = response.body()
                        if (base64body != null) {
                            // A response arriving after the fragment is destroyed is not rendered.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                                try {
                                    // string() reads and closes the body; bad base64 or protobuf
                                    // data throws and is logged, leaving the single web-contact
                                    // list showing.
                                    val contactsData = Api.ContactsData.parseFrom(Base64.decode(base64body.string(), Base64.DEFAULT))
                                    // Example: the server returns 3 contacts and 2 pass
                                    // filterContacts, giving a list of 3 entries with the web
                                    // contact first.
                                    val contactList = mutableListOf(mainSiteContact)
                                    contactList.addAll(filterContacts(contactsData.contactsList, scope))
                                    view!!.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).adapter = ContactListAdapter(contactList)
                                } catch (e: Exception) {
                                    LoggerFactory.getLogger(javaClass.name).error("fail to parse pb from get contacts", e)
                                }
                            } else {
                                // Unread, the body is closed to release its connection.
                                base64body.close()
                            }
                        } else {
                            LoggerFactory.getLogger(javaClass.name).error("get contacts returns null")
                        }
                    } else {
                        LoggerFactory.getLogger(javaClass.name).error("get contacts response not successful")
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    LoggerFactory.getLogger(javaClass.name).error("fail to get contacts")
                }

            })
        } else {
            // Logged-in users need no network call; the list is built synchronously.
            view!!.findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).adapter = ContactListAdapter(getContactsForLoggedInUser(scope))
        }
    }

    /**
     * Holds a fixed list; new data is shown by creating a new adapter rather than by notifying
     * this one.
     */
    class ContactListAdapter(private val dataList: List<Api.Contact>) : RecyclerView.Adapter<ContactListAdapter.ViewHolder>() {

        class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun setData(data: Api.Contact) {
                view.findViewById<ImageView>(R.id.messengerIcon).setImageResource(getContactTypeIcon(data.type))
                view.findViewById<TextView>(R.id.contactText).text = data.name
                // The listener is replaced on each bind, so a recycled row opens the URL of the
                // contact it now shows.
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        ifAppsflyerSdk {
                            val eventValue = HashMap<String, Any>()
                            // The event key is the lower-cased type name with value 1; for
                            // example, type Web gives key "web".
                            eventValue.put(data.type.name.toLowerCase(), 1)
                            AppsFlyerLib.getInstance().trackEvent(view.context, "af_support_tap", eventValue)
                        }
                        // openUrl is called after the ifAppsflyerSdk block, outside it.
                        view.context.openUrl(data.url)
                    }

                })
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.contact_view_in_list, parent, false))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            viewHolder.setData(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

    }

}
