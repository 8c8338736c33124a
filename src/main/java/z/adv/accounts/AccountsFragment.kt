/*
 * Lists the user's bound accounts (Api.RacDesc) in a RecyclerView, and each row shows a room
 * label, a room icon and a human-readable id. While the fragment is resumed, it listens to
 * app.userData change events and rebuilds the adapter whenever a UserRacsData change arrives.
 * Tapping a row opens a popup menu that either copies the account details to the clipboard or
 * sends an unbind command through app.rtmApi.
 */
package z.adv.accounts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import z.adv.R
import z.adv.app
import z.adv.getRoomIcon
import z.adv.getRoomLabel
import z.adv.srv.Api
import z.adv.toHumanId

class AccountsFragment : Fragment(R.layout.fragment_accounts) {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val list = requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
    // Only the layout manager is set here, and renderRacs installs the adapter.
    list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
  }

  override fun onResume() {
    super.onResume()
    // The listener is added here and removed in onPause, so events reach the fragment only while
    // it is resumed.
    app.userData.onChange += ::userDataChange
    // Changes made while the fragment was paused were not observed, so the list is rendered from
    // the current data on every resume.
    renderRacs()
  }

  override fun onPause() {
    super.onPause()
    app.userData.onChange -= ::userDataChange
  }

  private fun userDataChange(any: Any) {
    // Change events carrying any other data type are ignored.
    if(any is Api.UserRacsData) {
      renderRacs()
    }
  }

  private fun renderRacs() {
    // This assumes a UserRacsData entry is already stored under its class name. The cast to a
    // non-null type fails if the entry is missing.
    val userRacs = app.userData.targetByClassName[Api.UserRacsData::class.java.name] as Api.UserRacsData
    val racsListView = requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView)
    // A fresh adapter gets a copied list, so later changes to racsList do not touch the rows shown
    // until the next render.
    racsListView.adapter = MyAdapter(userRacs.racsList.toList())
  }

  companion object {
    fun newInstance(): AccountsFragment {
      return AccountsFragment()
    }
  }

  class MyAdapter(private val myDataset: List<Api.RacDesc>) :
    RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
      /**
       * Holders are reused across positions, so this is replaced on every bind. The menu therefore
       * acts on whichever account the row currently shows.
       */
      var rac: Api.RacDesc? = null

      init {
        // The listener is registered once per holder and reads rac only at click time.
        view.setOnClickListener { showMenu() }
      }

      fun setRacData(rac: Api.RacDesc) {
        this.rac = rac
        view.findViewById<TextView>(R.id.racRoom).text = view.resources.getRoomLabel(rac.room)
        view.findViewById<TextView>(R.id.racHeroId).text = rac.toHumanId()
        view.findViewById<ImageView>(R.id.roomIcon)
          .setImageResource(getRoomIcon(rac.room))
      }

        private fun showMenu() {
          val popupMenu = PopupMenu(view.context, view)
          popupMenu.inflate(R.menu.rac_list_popupmenu)
          popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {

              R.id.copy -> {

                val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val rac = rac!!
                val clip: ClipData = ClipData.newPlainText(
                  "poker account",
                  "${view.resources.getRoomLabel(rac.room)} ${rac.toHumanId()}")
                // When the clipboard service is null, the copy is skipped, but the toast still
                // shows.
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(
                  view.context,
                  view.context.resources.getString(R.string.MyAccounts_didCopyAccountDetailsToClipboard_toast, rac.toHumanId()),
                  Toast.LENGTH_SHORT).show()
                true
              }

              R.id.unbind -> {
                val rac = rac!!
                // The command carries only the room and heroId. The success toast appears right
                // after sending, without waiting for any reply.
                app.rtmApi.send(
                  Api.ApiCmdCode.CmdCsUnbindRac,
                  Api.CsUnbindRac.newBuilder()
                    .setRoom(rac.room)
                    .setHeroId(rac.heroId)
                    .build())
                Toast.makeText(view.context, view.context.resources.getString(R.string.generic_success), Toast.LENGTH_SHORT).show()
                true
              }

              else -> false
            }
          }
            popupMenu.show()
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyAdapter.MyViewHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.rac_view_in_list, parent, false)
      return MyViewHolder(view)
    }

    /**
     * Binding just hands the account at this position to the holder.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) = holder.setRacData(myDataset[position])

    override fun getItemCount() = myDataset.size
  }
}
