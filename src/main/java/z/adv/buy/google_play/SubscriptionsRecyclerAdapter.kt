/*
 * Renders a flat list of subscription headers and SKU rows in a RecyclerView and forwards every
 * tap to one callback. getItemViewType maps each item's subclass to a view-type code.
 * onCreateViewHolder inflates the layout and holder for that code. onBindViewHolder then casts the
 * item at the same position to the holder's type. Content rows show the SKU description and price
 * and pick their icon and background from the item's state.
 */
package z.adv.buy.google_play

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import z.adv.R

/**
 * The list is held by reference, so in-place changes, such as an item's type, appear only after
 * the adapter is notified.
 */
class SubscriptionsRecyclerAdapter(
    private val items: List<SubscriptionItem>,
    private val onItemClick: (SubscriptionItem) -> Unit
) : RecyclerView.Adapter<SubscriptionsRecyclerAdapter.SubscriptionViewHolder>() {

    /**
     * The two codes only need to differ, but getItemViewType and onCreateViewHolder must agree on
     * them.
     */
    companion object {
        private const val VIEW_TYPE_CONTENT = 0
        private const val VIEW_TYPE_HEADER = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only these two codes are ever produced by getItemViewType, so the else branch is
        // unreachable while they match.
        return when (viewType) {
            VIEW_TYPE_CONTENT -> SubscriptionViewHolder.Content(inflater.inflate(R.layout.item_buy_google_play, parent, false), onItemClick)
            VIEW_TYPE_HEADER -> SubscriptionViewHolder.Header(inflater.inflate(R.layout.item_buy_google_play_header, parent, false), onItemClick)
            else -> throw IllegalStateException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // This when over the sealed class is exhaustive, so a new subtype won't compile until it
        // is mapped here.
        return when (items[position]) {
            is SubscriptionItem.Header -> VIEW_TYPE_HEADER
            is SubscriptionItem.Content -> VIEW_TYPE_CONTENT
        }
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        // These casts rely on the holder having been created for this position's view type; a
        // mismatch would throw ClassCastException.
        when (holder) {
            is SubscriptionViewHolder.Content -> holder.bind(items[position] as SubscriptionItem.Content)
            is SubscriptionViewHolder.Header -> holder.bind(items[position] as SubscriptionItem.Header)
        }
    }

    override fun getItemCount(): Int = items.size

    // --- view holders ----------------------------------------------------------------

    sealed class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        class Header(
            view: View,
            private val onSubscriptionClick: (SubscriptionItem) -> Unit
        ) : SubscriptionViewHolder(view) {

            fun bind(item: SubscriptionItem.Header) {
                itemView.findViewById<TextView>(R.id.headerTextView).apply {
                    text = item.title
                }
                // Header taps also reach the callback, so the callback must handle or ignore
                // Header items.
                itemView.setOnClickListener {
                    onSubscriptionClick.invoke(item)
                }
            }
        }

        class Content(
            view: View,
            private val onSubscriptionClick: (SubscriptionItem) -> Unit
        ) : SubscriptionViewHolder(view) {

            /**
             * Looked up once per holder and reused on every bind.
             */
            private val fuelAmount: TextView = itemView.findViewById(R.id.fuelAmount)
            private val priceUsd: TextView = itemView.findViewById(R.id.priceUsd)
            private val startIcon: ImageView = itemView.findViewById(R.id.startIcon)

            fun bind(item: SubscriptionItem.Content) {
                val skuDetails = item.skuDetails
                fuelAmount.text = skuDetails.description
                priceUsd.text = skuDetails.price
                // The listener is replaced on each bind, so a recycled view reports the item it
                // now shows.
                itemView.setOnClickListener {
                    onSubscriptionClick.invoke(item)
                }
                // Icon and background follow the same state. For example, SELECTED gives a
                // gray-green unchecked icon with a green border, and PURCHASED gives a violet
                // checked icon with a violet border.
                startIcon.setImageResource(
                    when (item.type) {
                        SubscriptionItem.SubscriptionItemType.NONE -> R.drawable.ic_gray_circle_unchecked
                        SubscriptionItem.SubscriptionItemType.PURCHASED -> R.drawable.ic_violet_circle_checked
                        SubscriptionItem.SubscriptionItemType.SELECTED -> R.drawable.ic_gray_green_circle_unchecked
                    }
                )
                // The background is set on every bind, so a recycled row never keeps an earlier
                // item's border.
                itemView.setBackgroundResource(
                    when (item.type) {
                        SubscriptionItem.SubscriptionItemType.NONE -> R.drawable.bg_surface_item
                        SubscriptionItem.SubscriptionItemType.PURCHASED -> R.drawable.bg_surface_violet_border_item
                        SubscriptionItem.SubscriptionItemType.SELECTED -> R.drawable.bg_surface_green_border_item
                    }
                )
            }
        }
    }

}
