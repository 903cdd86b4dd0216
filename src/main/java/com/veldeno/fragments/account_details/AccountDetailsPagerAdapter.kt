/*
 * Builds the pages of an account-usage pager: one page for the main data package and, when
 * off-peak packages are enabled, a second page for off-peak usage. instantiateItem inflates the
 * layout for a position and fills in its limited or unlimited state. Only the main page gets the
 * promotion badges, which come from a Paper book keyed by the account's username. Both pages then
 * get their credit text, and bindUsage sets the used and total texts and animates the progress
 * bar. Each page is added to the container when created and removed when destroyed, and the view
 * itself is the page object that isViewFromObject compares.
 */
package com.veldeno.fragments.account_details

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.veldeno.R
import com.veldeno.model.AccountService
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionsList
import com.veldeno.util.ProgressAnimation
import com.veldeno.format.CurrencyUnit
import com.veldeno.format.CurrencyParser
import com.veldeno.format.FileSizeFormatter
import com.veldeno.format.TimeUtils
import com.veldeno.util.hideView
import com.veldeno.util.showView
import io.paperdb.Paper
import java.util.Locale
import kotlin.math.min

class AccountDetailsPagerAdapter(
        private val context: Context,
        private val account: AccountService,
        private val clickListener: View.OnClickListener
) : PagerAdapter() {

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun getCount(): Int {
        // The `!!` throws if offPeakPkgEnabled is null; a count of 2 means the off-peak page sits
        // at position 1.
        return if (account.offPeakPkgEnabled!!) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: ViewGroup
        // Position 0 is always the main data page; only position 1 is the off-peak page.
        val isOffPeak = position == 1
        val inflater = LayoutInflater.from(context)
        if (isOffPeak) {
            // A negative quota marks the off-peak package as unlimited: for example, -1 shows the
            // infinity icon and hides the quota holder.
            val unlimited = account.offPeakPkgQuotaGB.toDouble() < 0
            view = inflater.inflate(R.layout.view_data_meter_off_peak, container, false) as ViewGroup
            view.findViewById<TextView>(R.id.startTimeTv).text =
                    TimeUtils.formatTimeString(account.offPeakPkgStartTime)
            view.findViewById<TextView>(R.id.endTimeTv).text =
                    TimeUtils.formatTimeString(account.offPeakPkgEndTime)
            if (unlimited) {
                view.findViewById<TextView>(R.id.offPeakRemainingTv).text = ""
                view.findViewById<TextView>(R.id.offPeakRemainingTv).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_infinity, 0, 0, 0)
                view.findViewById<TextView>(R.id.offPeakUnlimitedTv).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.offPeakQuotaHolder).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.offPeakRemainingTv).text = context.getString(R.string.remaining)
                view.findViewById<TextView>(R.id.offPeakRemainingTv).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                view.findViewById<TextView>(R.id.offPeakUnlimitedTv).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.offPeakQuotaHolder).visibility = View.VISIBLE
            }
            // The quota is passed as a string, and bindUsage parses it back into a float for the
            // total and the percentage.
            bindUsage(
                    view,
                    account.balanceOffPeakAmount,
                    account.offPeakPkgQuotaGB.toString(),
                    unlimited
            )

        } else {
            view = inflater.inflate(R.layout.view_data_meter, container, false) as ViewGroup
            view.findViewById<LinearLayout>(R.id.dataMeterHolder).setOnClickListener(clickListener)
            // The listener is always attached, but the holder is clickable only when
            // isServiceEnable is exactly the string "true".
            view.findViewById<LinearLayout>(R.id.dataMeterHolder).isClickable = account.isServiceEnable == "true"
            if (account.isUnlimited) {
                view.findViewById<TextView>(R.id.remainingTv).text = ""
                view.findViewById<TextView>(R.id.remainingTv).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_infinity, 0, 0, 0)
                view.findViewById<TextView>(R.id.unlimitedTv).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.quotaHolder).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.remainingTv).text = context.getString(R.string.remaining)
                view.findViewById<TextView>(R.id.remainingTv).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                view.findViewById<TextView>(R.id.unlimitedTv).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.quotaHolder).visibility = View.VISIBLE
            }

            // show boosted quota (if any (promotions))
            val promotionsDocument: PromotionsList? = Paper.book(
                    account.username
            )
                    .read("PROMOTIONS_DOCUMENT_KEY")

            // A missing document, a null active list and an empty list all hide both the gift box
            // and the promo quota holder.
            if (promotionsDocument?.active.isNullOrEmpty()) {
                hideView(view.findViewById(R.id.outlineGiftBox))
                hideView(view.findViewById(R.id.promoQuotaHolder))
            } else {

                // getting the firstly found active promo
                val activePromotion: Promotion = promotionsDocument!!.active!!.first()
                // show promotion badge indicator
                showView(view.findViewById(R.id.outlineGiftBox))

                // Branch order matters: two or more active promotions win over the unlimited
                // check. The first promotion's unlimited flag or its amount is used only when
                // exactly one promotion is active.
                when {
                    promotionsDocument.active!!.size > 1 -> {
                        // show more than one promotions text if active promotions are more than one
                        view.findViewById<TextView>(R.id.promoAmountTv).text = context.getString(R.string.plus_active)
                        view.findViewById<TextView>(R.id.promoAmountTv).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        // hide boosted quota
                        hideView(view.findViewById(R.id.promoTotalTv))
                    }
                    activePromotion.isUnlimited -> {
                        view.findViewById<TextView>(R.id.promoAmountTv).text = context.getString(R.string.unlimited)
                        view.findViewById<TextView>(R.id.promoAmountTv).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        // hide boosted quota
                        hideView(view.findViewById(R.id.promoTotalTv))
                    }
                    else -> {
                        // promoQuotaHolder is made visible only in this branch; in the other two
                        // branches it keeps whatever visibility the layout gives it.
                        showView(view.findViewById(R.id.promoQuotaHolder))
                        // The text is built from the slash_key string, the promotion's value and
                        // the string for its unit resource, each with a leading space.
                        view.findViewById<TextView>(R.id.promoTotalTv).text =
                                " ${context.getString(R.string.slash_key)} ${activePromotion.value}" +
                                        " ${context.getString(activePromotion.typeUnitResource)}"
                        view.findViewById<TextView>(R.id.promoAmountTv).text =
                                FileSizeFormatter.buildSpannableText(
                                        FileSizeFormatter.toReadableSize(activePromotion.amount),
                                        context,
                                        R.color.orange
                                )
                    }
                }
            }

            bindUsage(
                    view,
                    account.quotaAmount,
                    account.packageQuota,
                    account.isUnlimited
            )
        }

        // Credit text is set only when credit_amount is non-empty; otherwise the layout's default
        // text stays. The parsed amount is shown with two decimals, followed by its unit string.
        if (!TextUtils.isEmpty(account.credit_amount)) {
            val balance: CurrencyUnit = CurrencyParser.parse(account.credit_amount)
            view.findViewById<TextView>(R.id.creditTv).text = String.format(
                    "%s %s",
                    balance.format(2),
                    context.getString(balance.getUnitRes())
            )
        }

        // The page is added and returned as the same view, which is what lets isViewFromObject
        // match it by equality.
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view == item
    }

    /**
     * When used is null or empty, usedData stays 0 and usedAmountTv is left untouched. A worked
     * case: used 2.5 GB with quota "10" gives a progress value of 25.
     */
    private fun bindUsage(v: ViewGroup, used: String?, quota: String?, unlimited: Boolean) {
        val speedMeterValue: Float
        var usedData = 0f
        val progressBar = v.findViewById<ProgressBar>(R.id.usageProgressBar)

        if (!used.isNullOrEmpty()) {
            usedData = FileSizeFormatter.toGigabytes(used).getValue()
            v.findViewById<TextView>(R.id.usedAmountTv).text =
                    FileSizeFormatter.buildSpannableText(
                            FileSizeFormatter.toReadableSize(used),
                            context
                    )
        }

        // A null or non-numeric quota falls back to 0, so the total reads "0" GB.
        val limit = quota?.toFloatOrNull() ?: 0f
        // Locale.US keeps the number format independent of the device locale, and "%.0f" rounds,
        // so 10.6 shows as 11.
        v.findViewById<TextView>(R.id.totalQuotaTv).text = String.format(Locale.US, "%.0f %s", limit, context.getString(R.string.gb))

        // With max set to 100, the progress value reads directly as a percentage of the quota
        // used.
        progressBar.max = 100
        // an unlimited package always shows a full meter
        speedMeterValue = if (!unlimited) usedData * 100 / limit else 100f

        // the meter never goes past full
        val progressAnimation = ProgressAnimation(progressBar, 0f, min(speedMeterValue, 100f))
        progressAnimation.interpolator = AccelerateDecelerateInterpolator()
        // The bar animates from 0 to its value over one second, easing in and out.
        progressAnimation.duration = 1000

        v.findViewById<ProgressBar>(R.id.usageProgressBar).startAnimation(progressAnimation)
    }
}
