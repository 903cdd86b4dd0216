/*
 * Feeds advertisement items into a looping image pager. The base adapter asks inflateView for a
 * page view and then bindView to fill it. bindView loads the item's image through Glide with
 * rounded corners, sets its title, and sends page taps to the optional listener as the item's list
 * index.
 */
package com.veldeno.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.veldeno.R
import com.veldeno.listener.AdapterListener
import com.veldeno.model.AdvertiseModel
import com.veldeno.util.AppUtils
import com.veldeno.util.dpToPx
import java.util.ArrayList

class AdvertiseSliderAdapter(context: Context, itemsList: ArrayList<AdvertiseModel>, private val listener: AdapterListener?) :
    LoopingPagerAdapter<AdvertiseModel>(context, itemsList, true) {

    private fun onItemClick(position: Int, view: View) {
        listener?.onItemClick(position)
    }

    /**
     * Runs for every page it is given, so the click listener is replaced each time and captures
     * the index of the item now shown; a null listener makes taps do nothing.
     */
    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {

        val imageView = convertView.findViewById<ImageView>(R.id.image)
        val titleView = convertView.findViewById<TextView>(R.id.tvTitle)

        // listPosition is used directly as the index into itemList, and the same value is what the
        // listener later receives.
        val item = itemList!![listPosition]
        // The corner radius is 8 dp turned into pixels for this context before Glide rounds the
        // image.
        Glide.with(context)
            .load(item.image)
            .apply(
                RequestOptions()
                    .transform(RoundedCorners(
                        dpToPx(
                            8,
                            context
                        )))
            )
            .into(imageView)

        // A blank or missing title clears the title view's text.
        titleView.text = if (AppUtils.isNotBlank(item.title)) item.title else ""
        convertView.setOnClickListener { onItemClick(listPosition, it) }
    }

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        return LayoutInflater.from(context).inflate(R.layout.adapter_slidingadvertise, container, false)
    }

}
