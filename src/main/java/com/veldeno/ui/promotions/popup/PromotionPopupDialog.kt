/*
 * Shows the promotions pager in a titleless dialog with its own background and a close button. The
 * dialog passes itself to PromotionPagerAdapter, so choosing a page dismisses it. The close button
 * dismisses the dialog and then calls onPopupDismissed.
 */
package com.veldeno.ui.promotions.popup

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ImageButton
import com.veldeno.R
import com.veldeno.model.PopupModel
import com.veldeno.util.dpToPixels

class PromotionPopupDialog(private val ctx: Context,
                           private val items: List<PopupModel>,
                           private val listener: PromotionPopupListener) : Dialog(ctx, R.style.DialogPopupStyle)
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(R.drawable.promotion_popup_drawable)
        setContentView(R.layout.popup_promotion)
        // Back presses or outside taps can cancel the dialog, but in this code only the close
        // button reports onPopupDismissed.
        setCancelable(true)

        findViewById<WrapContentPager>(R.id.promotionPager).adapter = PromotionPagerAdapter(items, this, listener)
        findViewById<WrapContentPager>(R.id.promotionPager).pageMargin = dpToPixels(12F, ctx).toInt()
        val margin = dpToPixels(32F, ctx).toInt()
        findViewById<WrapContentPager>(R.id.promotionPager).setPadding(margin, 0, margin, 0)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismiss()
            listener.onPopupDismissed()
        }
    }
}
