/*
 * Shows a fixed row of image cards that Glide loads from the list's strings, and marks one card as
 * selected. A tap does not move the selection. It only reports the tapped position to the
 * callback, and the owner must call setSelectedPosition to move the indicator. The list has no
 * setter, so positions captured at bind time stay valid.
 */
package com.veldeno.ui.promotions.catalog.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.veldeno.R
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.util.setViewInvisible

internal class CenteredCardAdapter(
    private val itemsList: List<String>,
    private val callBack: OnListItemClickListener<Int>
) : RecyclerView.Adapter<CenteredCardAdapter.CenteredCardHolder>() {

    /**
     * Starts at 0, so the first card is marked until the owner sets another; the value is not
     * checked against the list size.
     */
    private var selectedPosition: Int = 0

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CenteredCardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_centered_card, parent, false)
        return CenteredCardHolder(view)
    }

    override fun onBindViewHolder(holder: CenteredCardHolder, position: Int) {
        val item = itemsList[position]

        Glide.with(holder.thumbnail.context).load(item).into(holder.thumbnail)
        // The second argument is true for every card except the selected one.
        setViewInvisible(holder.selectedIndicator, selectedPosition != position)

        holder.itemView.setOnClickListener {
            callBack.onItemClicked(position)
        }
    }

    fun setSelectedPosition(position: Int) {
        // Setting the current position again skips a full rebind; otherwise every row is rebound
        // so the old and new cards both update.
        if (selectedPosition != position) {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    inner class CenteredCardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val selectedIndicator: ImageView = itemView.findViewById(R.id.selectedIndicator)
    }
}
