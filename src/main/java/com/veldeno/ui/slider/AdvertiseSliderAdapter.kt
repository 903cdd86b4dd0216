/*
 * Looping pager adapter over advertisement slides. It inflates the shared slider layout for each
 * page, loads the slide image with 8 dp rounded corners and hides the call-to-action view. Tapping
 * the image opens the slide's external URL in an ACTION_VIEW intent.
 */
package com.veldeno.ui.slider

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.veldeno.model.AdvertiseModel
import com.veldeno.util.dpToPx
import com.veldeno.util.hideView

class AdvertiseSliderAdapter(
        context: Context,
        private val slides: ArrayList<AdvertiseModel>
) : LoopingPagerAdapter<AdvertiseModel>(context, slides, false) {

    // Opens the advertisement's external link, if it has one.
    private fun onAdClick(slide: AdvertiseModel, pageView: View, view: View) = with(slide) {
        // A null or empty URL makes the tap do nothing.
        external_url?.takeIf { it.isNotEmpty() }
                ?.let {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(external_url))
                    // Starts the activity from the page view's own context.
                    pageView.context.startActivity(intent)
                }
    }

    override fun bindView(convertView: View?, listPosition: Int, viewType: Int) {
        // With no view to bind into, the page is left unbound.
        val view = convertView ?: return

        // listPosition indexes the slides list directly.
        val slide = slides[listPosition]
        val slider = view.findViewById<ImageView>(R.id.sliderImageView)
        val callToAction = view.findViewById<TextView>(R.id.callToActionBtn)

        hideView(callToAction)
        slider.setOnClickListener { onAdClick(slide, view, it) }

        // The corner radius is given in dp and converted to pixels for the current display before
        // Glide applies it.
        Glide.with(view.context)
                .load(slide.image)
                .apply(RequestOptions()
                        .transform(
                                RoundedCorners(
                                        dpToPx(
                                                8, view.context
                                        )
                                )
                        )
                )
                .into(slider)
    }

    override fun inflateView(viewType: Int, container: ViewGroup?, listPosition: Int): View? {
        return LayoutInflater.from(context).inflate(R.layout.layout_list_slider, container, false)
    }
}
