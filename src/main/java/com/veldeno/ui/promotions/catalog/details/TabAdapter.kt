/*
 * Renders a row of text tabs. The tab at selectedIndex gets a white background with primary text,
 * and the other tabs get the reverse. A tap on an unselected tab notifies the callback, moves the
 * selection and rebinds every row. Taps on the selected tab are ignored.
 */
package com.veldeno.ui.promotions.catalog.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veldeno.R
import com.veldeno.shared.listeners.OnListItemClickListener

internal class TabAdapter(
    private val itemsList: List<String>,
    private val initialIndex: Int,
    private val callBack: OnListItemClickListener<Int>
) : RecyclerView.Adapter<TabAdapter.TabHolder>() {

    /**
     * Taken from initialIndex without a range check; an index outside the list leaves every tab
     * unselected.
     */
    private var selectedIndex: Int = initialIndex

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_tab, parent, false)
        return TabHolder(view)
    }

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val item = itemsList[position]

        holder.label.text = item

        if (position == selectedIndex) {
            holder.label.setBackgroundResource(R.drawable.white_rounded_top_8)
            holder.label.setTextColor(ContextCompat.getColor(holder.label.context, R.color.colorPrimary))
        } else {
            holder.label.setBackgroundResource(R.drawable.primary_rounded_top_8)
            holder.label.setTextColor(ContextCompat.getColor(holder.label.context, R.color.white))
        }

        holder.itemView.setOnClickListener {
            if (position != selectedIndex) {
                // The callback runs before selectedIndex changes, so during the callback the
                // adapter still holds the old index.
                callBack.onItemClicked(position)
                selectedIndex = position
                notifyDataSetChanged()
            }
        }
    }

    inner class TabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * At creation the inflated row has no parent yet, so rootView is the row itself; the cast
         * needs row_tab's root view to be a TextView.
         */
        val label: TextView = itemView.rootView as TextView
    }
}
