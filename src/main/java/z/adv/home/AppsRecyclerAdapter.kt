/*
 * Shows a list of app entries in a RecyclerView, one row each, with an icon, a name, an enable
 * switch and a reinstall button. The adapter inflates a row layout and passes its two callbacks to
 * every holder. Binding stores the entry in the holder so the click listeners act on that row's
 * current data. The switch sends a toggle command through the realtime API, and the button either
 * opens a download page or hands off to the support callback.
 */
package z.adv.home

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import z.adv.R
import z.adv.app
import z.adv.getDownloadRoomLatestLandingUrl
import z.adv.getRoomIcon
import z.adv.openUrl
import z.adv.makeShowOrGone
import z.adv.mainLoopPost
import z.adv.srv.Api

class AppsRecyclerAdapter(private val myDataset: List<HomeFragment.AppDesc>, private val onAppItemSwitchClicked: () -> Unit = {}, private val onOpenSupportScreen : ()->Unit = {}) :
    RecyclerView.Adapter<AppsRecyclerAdapter.MyViewHolder>() {

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.app_view_in_list,
            parent,
            false
        )

        return MyViewHolder(layout, onAppItemSwitchClicked, onOpenSupportScreen)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The holder's listeners dereference appDescription with !!, so this bind must happen
        // before any click on the row.
        holder.setDataValue(myDataset[position])
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    class MyViewHolder(val view: View, val onItemClick: () -> Unit,
                       private val onOpenSupportScreen: () -> Unit = {}) :
        RecyclerView.ViewHolder(view) {
        // Stays null until the first bind and is replaced on each rebind when the row is recycled.
        var appDescription:HomeFragment.AppDesc?=null
        val enabledSwitch = view.findViewById<Switch>(R.id.enabled)
        private val reinstallBtn: Button = view.findViewById(R.id.reinstallBtn)
        private val tvReinstallRequired: TextView = view.findViewById(R.id.reinstallRequired)

        // Listeners are attached once per holder and reused across rebinds, so they read
        // appDescription at click time instead of capturing one entry.
        init {
            enabledSwitch.setOnClickListener {
                // Request the opposite of the current state; the switch stays locked for a second
                app.rtmApi.send(Api.ApiCmdCode.CmdCsToggleAppService,
                    Api.CsToggleAppService.newBuilder().setRoom(appDescription!!.room).setStarted(if (!appDescription!!.enabled) 1 else 0).build())
                enabledSwitch.isEnabled = false
                // The switch comes back after 1000 ms through mainLoopPost. Nothing here waits for
                // a reply to the command.
                mainLoopPost(1000) {
                    enabledSwitch.isEnabled = true
                }
                // Runs right after the command is sent, not after the service state changes.
                onItemClick()
            }
            reinstallBtn.setOnClickListener {
                // If ri is null or the download-link flag is false, control falls through to the
                // support callback.
                appDescription?.ri?.apply {
                    if (showReinstallDownloadLink) {
                        view.context.openUrl(getDownloadRoomLatestLandingUrl(appDescription!!.ri!!.room))
                        return@setOnClickListener
                    }
                }
                onOpenSupportScreen()
            }
        }

        @SuppressLint("SetTextI18n")
        fun setDataValue(data: HomeFragment.AppDesc) {
            appDescription = data
            view.findViewById<ImageView>(R.id.roomIcon).apply {
                setImageResource(getRoomIcon(data.room))
            }
            view.findViewById<TextView>(R.id.appName).apply {
                text = data.textDesc
            }
            enabledSwitch.apply {
                isChecked = data.enabled
            }
            // The button shows only when ri.need is true. When the download-link flag is also set,
            // the reinstall text takes precedence over the support text.
            reinstallBtn.makeShowOrGone(data.ri?.need == true)
            if(data.ri?.showReinstallDownloadLink==true)
                reinstallBtn.text = view.context.getString(R.string.Main_reinstall_button)
            else if(data.ri?.need==true)
                reinstallBtn.text = view.context.getString(R.string.Main_askSupportToSetupRoomService_button)

            // The extra label appears only together with the download-link variant.
            tvReinstallRequired.makeShowOrGone(data.ri?.showReinstallDownloadLink == true)


        }
    }

}
