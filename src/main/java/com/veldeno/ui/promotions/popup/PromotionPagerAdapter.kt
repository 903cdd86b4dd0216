/*
 * Builds the pages of the promotions popup pager, one page per PopupModel in the list. Each page
 * is inflated from a layout and gets its image from Glide with rounded corners. Its button and
 * image are revealed, and its loader hidden, only once PromotionImageListener sees the image
 * ready. Tapping the image or the button dismisses the dialog, if one was given, and then reports
 * the item to PromotionPopupListener. The inflated view itself is the page key, so
 * isViewFromObject compares views and destroyItem removes that same view.
 */
package com.veldeno.ui.promotions.popup

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.veldeno.R
import com.veldeno.model.PopupModel
import com.veldeno.util.dpToPx
import com.veldeno.util.hideView
import com.veldeno.util.showView
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target

class PromotionPagerAdapter(private val items: List<PopupModel>,
                            private val dialog: DialogInterface?,
                            private val listener: PromotionPopupListener) : PagerAdapter()
{
    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        val inflater = LayoutInflater.from(container.context)
        val view = inflater.inflate(R.layout.fragment_promotion_popup, container, false)

        val item = items[position]

        // The corner radius is 12dp converted to pixels for this view's context. The listener is
        // given the page view so it can change that page's widgets when loading finishes.
        Glide.with(view.context).load(item.imageUrl)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(dpToPx(12, view.context)))).listener(PromotionImageListener(
                view)).into(view.findViewById<ImageView>(
                R.id.popupImage))

        view.findViewById<TextView>(R.id.promotionDetailsBtn).text = item.actionText
        // The button and the image share one listener, so both follow the same path: dismiss the
        // dialog first, then notify.
        val clickListener = View.OnClickListener {
            dialog?.dismiss()
            listener.onPromotionSelected(item)
        }
        view.findViewById<TextView>(R.id.promotionDetailsBtn).setOnClickListener(clickListener)
        view.findViewById<ImageView>(R.id.popupImage).setOnClickListener(clickListener)

        (container as ViewPager).addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any)
    {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean
    {
        return view == `object` as View
    }

    internal class PromotionImageListener(private val view: View) : RequestListener<Drawable>
    {
        /**
         * Returning false lets Glide handle the failure on the target as usual. The loader stays
         * visible, and the button and image keep whatever visibility the layout gave them.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean
        {
            view.findViewById<TextView>(R.id.promotionDetailsBtn).showView()
            view.findViewById<LinearLayout>(R.id.loaderView).hideView()
            view.findViewById<ImageView>(R.id.popupImage).showView()

            // Returning false keeps Glide's default of setting the drawable on the ImageView.
            return false
        }
    }
}
