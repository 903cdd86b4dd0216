/*
 * Shows promotion catalog entries in a RecyclerView, using one row layout for grouped entries and
 * another for the rest. getItemViewType picks the type from each entry's isGroup flag.
 * onCreateViewHolder inflates the matching layout and wraps it in the same holder class.
 * onBindViewHolder fills in the title, description, thumbnail and type icon, and passes card taps
 * to the listener given at construction.
 */
package com.veldeno.promotions.catalog

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.card.MaterialCardView
import com.veldeno.R
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionCatalog
import com.veldeno.shared.listeners.OnListItemClickListener

class PromotionsAdapter(
    private val context: Context,
    private val promotionsList: List<PromotionCatalog>,
    private val itemClickListener: OnListItemClickListener<PromotionCatalog>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 1 for grouped promotions, 0 for regular ones
    override fun getItemViewType(position: Int): Int {
        return if (promotionsList[position].isGroup) 1 else 0
    }

    override fun getItemCount(): Int {
        return promotionsList.size
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = promotionsList[position]
        if (holder is PromotionViewHolder) {
            holder.titleView.text = item.name
            holder.subtitleView.text = item.description
            // The thumbnail is loaded with default request options, using the adapter's context
            // rather than the holder's.
            Glide.with(context).load(item.imageUrl).apply(RequestOptions())
                .into(holder.thumbnailView)
            // The icon resource is chosen from the entry's type by Promotion.getPromotionIcon.
            holder.iconView.setImageResource(Promotion.getPromotionIcon(item.type))

            // Setting the listener on every bind replaces the one left by the item this recycled
            // holder showed before, so a tap reports the current item.
            holder.cardView.setOnClickListener {
                itemClickListener.onItemClicked(item)
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val v: View
        // Any view type other than 0 gets the group layout. Both branches build the same holder,
        // so the holder check in onBindViewHolder passes for every holder made here.
        return when (viewType) {
            0 -> {
                v = inflater.inflate(R.layout.row_public_promotion, parent, false)
                PromotionViewHolder(v)
            }
            else -> {
                v = inflater.inflate(R.layout.row_public_promotion_group, parent, false)
                PromotionViewHolder(v)
            }
        }

    }


    /**
     * The views are looked up once per holder. Both row layouts must contain all five ids, or the
     * non-null properties throw when the holder is created.
     */
    inner class PromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleTv)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitleTv)
        val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail)
        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val cardView: MaterialCardView = itemView.findViewById(R.id.cardView)

    }
}
