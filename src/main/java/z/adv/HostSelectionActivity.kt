package z.adv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

@Suppress("DEPRECATION")
class HostSelectionActivity : BaseActivity() {

    companion object {
        /**
         * Each entry is a pair of display label and host, used as first and second below.
         */
        fun getHosts() = AdvConstants.allHosts
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_host_selection)
        title = "CHANGE SERVER"
        configureActionBarForNztPoker()

        findViewById<RecyclerView>(R.id.serverList).apply {
            layoutManager = LinearLayoutManager(this@HostSelectionActivity, RecyclerView.VERTICAL, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rendered on every resume so a host changed while paused is shown.
        renderServerList()
        // Subscribed only while resumed and removed in onPause, so a host change made anywhere
        // redraws the visible list.
        AdvConstants.onHostChanged += ::hostChanged
    }

    override fun onPause() {
        super.onPause()
        AdvConstants.onHostChanged -= ::hostChanged
    }



    private fun hostChanged() {
        renderServerList()
    }

    private fun renderServerList() {
        val selectedHost = AdvConstants.host

        val layoutView = findViewById<RecyclerView>(R.id.serverList)
        // A new adapter is built on each render. An entry is marked active when its host equals
        // AdvConstants.host, so entries sharing a host are all marked.
        val viewAdapter = MyAdapter(getHosts().map {
            ServerDesc(
                it.first,
                it.second,
                it.second == selectedHost
            )
        })
        layoutView.adapter = viewAdapter
    }

    class ServerDesc(
        val textDesc: String,
        val host: String,
        val active: Boolean
    )

    class MyAdapter(private val myDataset: List<ServerDesc>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var data: ServerDesc? = null

            init {
                view.setOnClickListener {
                    // data is set in onBindViewHolder, before the view is shown and can be tapped.
                    AdvConstants.changeHost(data!!.host)
                }
            }

            fun setDataValue(data: ServerDesc) {
                this.data = data
                view.findViewById<TextView>(R.id.serverDesc).text = data.textDesc
                // Exactly one of the two indicators is visible at a time.
                view.findViewById<View>(R.id.active_indicator).makeShowOrGone(data.active)
                view.findViewById<View>(R.id.not_active_indicator).makeShowOrGone(!data.active)
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.server_view_in_list, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.setDataValue(myDataset[position])
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }
}
