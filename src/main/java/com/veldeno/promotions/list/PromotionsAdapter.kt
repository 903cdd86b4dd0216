/*
 * Binds a flat list of ListItem entries to RecyclerView rows of four layouts: section headers,
 * promotions on offer, active promotions with a wave and meter, and active off-peak promotions
 * with a day-progress bar split into two halves. getItemViewType hands each item's type to
 * onCreateViewHolder, which inflates the matching layout and wraps it in an inner holder class.
 * onBindViewHolder then casts the item's payload (a string resource id for headers, a Promotion
 * otherwise) and fills that holder. Because holders are recycled, most branches set both the shown
 * and hidden state of optional views. Taps on a promotion card or a reorder button pass the
 * Promotion to the listener given to the constructor.
 */
package com.veldeno.promotions.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.veldeno.R
import com.veldeno.model.Promotion
import com.veldeno.shared.ListItem
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.ui.promotions.list.views.CounterView
import com.veldeno.ui.promotions.list.views.MeasuredMeter
import com.veldeno.ui.promotions.list.views.MultiStateHighlighter
import com.veldeno.ui.promotions.list.views.ProgressText
import com.veldeno.format.DateUtils
import com.veldeno.format.FileSizeFormatter
import com.veldeno.format.TimeUtils
import com.veldeno.format.ValueUnit
import com.veldeno.util.hideView
import com.veldeno.util.setViewVisible
import com.veldeno.util.showView
import com.scwang.wave.MultiWaveHeader
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import org.jetbrains.anko.textColor
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import java.util.Locale

/**
 * RecyclerView positions index promotionsList directly, and the list is held as given, so any
 * change to its contents must be followed by the matching notify call on this adapter.
 */
class PromotionsAdapter(
    private val context: Context,
    private val promotionsList: List<ListItem<*>>,
    private val itemClickListener: OnListItemClickListener<Promotion>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Picks the number and unit shown in the meter bubble. For BALANCE promotions, amounts under
     * 1000 stay in dirham and larger ones are divided by 1000 into lyd: 750 gives 750.0 dirham,
     * 2500 gives 2.5 lyd. Every other type is handed to FileSizeFormatter as a readable size.
     */
    private fun createUnitValue(promotion: Promotion): ValueUnit {
        return if (promotion.type == Promotion.BALANCE) {
            if (promotion.amountFloat < 1000) {
                ValueUnit(promotion.amountFloat.toDouble(), R.string.dirham)
            } else {
                ValueUnit((promotion.amountFloat / 1000).toDouble(), R.string.lyd)
            }
        } else {
            FileSizeFormatter.toReadableSize(promotion.amount)
        }
    }

    override fun getItemCount(): Int {
        return promotionsList.size
    }

    /**
     * The ListItem's own type is the view type, and onCreateViewHolder reads it to choose a
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return promotionsList[position].type
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The branch is chosen by the holder's class, which onCreateViewHolder fixed from the view
        // type, so each cast of item below relies on that type matching the payload kind.
        if (holder is HeaderViewHolder) {
            val item = promotionsList[position]
            // A header's payload is a string resource id, not text.
            holder.titleText.text = context.getString(item.item as Int)
            // Only the header at the top of the list has no separator above it; every other header
            // shows one, which is set back explicitly because holders are reused.
            if (position == 0) {
                holder.separatorView.visibility = View.GONE
            } else {
                holder.separatorView.visibility = View.VISIBLE
            }

        } else if (holder is PromotionViewHolder) {

            val promotion = promotionsList[position].item as Promotion

            holder.titleText.text = promotion.title

            // Unlimited promotions show a fixed label instead of value and unit.
            if (promotion.isUnlimited) {
                holder.accountLabel.text = context.getString(R.string.unlimited)
            } else {
                holder.accountLabel.text =
                    "${promotion.value} ${context.getString(promotion.typeUnitResource)}"
            }

            val drawableRes = promotion.typeDrawableResource
            holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, drawableRes))
            holder.cardView.setOnClickListener { itemClickListener.onItemClicked(promotion) }

            // The let block ends in an assignment, so it yields Unit and the elvis branch runs
            // only when offPeak is null.
            promotion.offPeak?.let {
                holder.offPeakText.visibility = View.VISIBLE
                holder.offPeakText.text = context.getString(
                    R.string.off_peak_period,
                    TimeUtils.formatTimeString(it.startTime),
                    TimeUtils.formatTimeString(it.endTime)
                )
            } ?: holder.offPeakText.hideView()

            // Once the availability window has started, the row shows the last order date; before
            // that it shows a countdown of days, hours and minutes until it starts.
            if (promotion.availability.hasStarted) {
                val date = DateUtils.formatDate(
                    promotion.availability.to,
                    "dd/MM/yyyy"
                )
                holder.availableText.text = context.getString(R.string.order_before, date)
                holder.counterHolder.visibility = View.GONE
            } else {
                val countDown = promotion.availability.countDown
                holder.availableText.text = context.getString(R.string.available_in)
                holder.counterHolder.visibility = View.VISIBLE

                holder.daysCounter.setCounterText(countDown.days)
                holder.daysCounter.setLabelText(context.getString(R.string.days))

                holder.hoursCounter.setCounterText(countDown.hours)
                holder.hoursCounter.setLabelText(context.getString(R.string.hours))

                holder.minutesCounter.setLabelText(context.getString(R.string.minutes))
                holder.minutesCounter.setCounterText(countDown.minutes)
            }

        } else if (holder is ActivePromotionViewHolder) {
            val promotion = promotionsList[position].item as Promotion
            // The relative time is worked out even for expired promotions but is only shown when
            // the promotion is still running.
            val countDown = DateUtils.getRelativeTime(promotion.validDate)
            if (promotion.isExpired) {
                holder.subtitleText.hideView()
            } else {
                holder.subtitleText.showView()
                holder.subtitleText.text = context.getString(
                    R.string.expires_in_n, countDown.getValueString(),
                    context.getString(countDown.getUnitRes()),
                    DateUtils.formatDate(promotion.validDate, "dd/MM/yyyy HH:mm")
                )
            }


            holder.titleText.text = promotion.title
            holder.statusText.text = context.getString(promotion.statusRes)
            holder.statusText.textColor = ContextCompat.getColor(context, promotion.statusColorRes)

            // Share of the quota still left, on a 0 to 100 scale: an amount of 30 out of a quota
            // of 120 gives 25.
            val percentage = promotion.amountFloat / promotion.quotaFloat * 100
            val fillColor = ContextCompat.getColor(context, R.color.colorPrimary)
            val negativeColor = ContextCompat.getColor(context, R.color.expired_color)
            // maps the percentage onto the 20%..100% fill range of the wave
            val actualPercentage = (percentage / 100) * 80 / 100 + 0.2f
            // Clamps the mapped value to 0.2 to 1, so an amount above the quota still draws a full
            // wave.
            holder.waveLoader.progress =
                if (actualPercentage > 1) 1f else if (actualPercentage < 0.2f) 0.2f
                else actualPercentage

            // blendARGB weights the second colour by the ratio, so a progress of 0.6 gives 40%
            // expired colour and 60% primary colour.
            val blendColor =
                ColorUtils.blendARGB(negativeColor, fillColor, holder.waveLoader.progress)

            // Under a right-to-left layout the blended colour goes to the wave's close colour
            // instead of its start colour, so the colour stays on the matching side.
            if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                holder.waveLoader.setCloseColor(blendColor)
            } else {
                holder.waveLoader.setStartColor(blendColor)
            }

            holder.meter.setMinimumText("0")
            holder.meter.setMinimumTextColor(Color.WHITE)
            // The bubble shows the remaining amount in the unit chosen by createUnitValue,
            // formatted to two decimals.
            val bubbleValue = createUnitValue(promotion)
            val bubbleUnit = context.getString(bubbleValue.getUnitRes())

            // The meter's maximum label is the promotion's full value in its type unit.
            holder.meter.setMaxText(
                promotion.value.toString(),
                context.getString(promotion.typeUnitResource)
            )

            holder.meter.setBubbleText(bubbleValue.format(2), bubbleUnit)

            // The meter takes the used share as a 0 to 1 fraction: 25% left gives 0.75.
            holder.meter.setProgress(1 - (percentage / 100))

            // Locale.US keeps the digits Western; 37.6 renders as "38%".
            holder.percentageText.text = String.format(Locale.US, "%.0f%%", percentage)

            // The overlay and its click handler are set only when reorder is enabled; otherwise
            // the overlay is hidden.
            if (promotion.allowedActions.reorder.enabled) {
                holder.reOrderOverlay.showView()
                holder.reOrderButton.setOnClickListener { itemClickListener.onItemClicked(promotion) }
            } else {
                holder.reOrderOverlay.hideView()
            }

        } else if (holder is OffPeakViewHolder) {
            val promotion =
                promotionsList[position].item as Promotion
            // Without off-peak data the method returns before any view of this row is set.
            val offPeakData = promotion.offPeak ?: return

            holder.titleText.text = promotion.title
            holder.statusText.text = context.getString(promotion.statusRes)
            holder.statusText.textColor = ContextCompat.getColor(context, promotion.statusColorRes)
            // The highlighter marks the weekdays on which the off-peak window applies.
            holder.highlighter.setAvailableDays(offPeakData.days)

            // The expiry countdown is shown only while the promotion has not expired.
            if (promotion.isExpired) {
                holder.countDownHolder.hideView()
            } else {
                holder.countDownHolder.showView()

                val countDown = promotion.expiryCountDown

                holder.daysCounter.setLabelResource(R.string.days)
                holder.daysCounter.setCounterText(countDown.days)

                holder.hoursCounter.setLabelResource(R.string.hours)
                holder.hoursCounter.setCounterText(countDown.hours)

                holder.minutesCounter.setLabelResource(R.string.minutes)
                holder.minutesCounter.setCounterText(countDown.minutes)
            }



            // The in-use tag appears only while the off-peak window is in use and the promotion is
            // still valid.
            holder.inUseTag.setViewVisible(offPeakData.isInUse() && !promotion.isExpired)

            // Unlimited promotions hide the meter; unlimitedQuotaText is shown instead further
            // down.
            if (promotion.isUnlimited) {
                holder.meter.hideView()
            } else {
                holder.meter.showView()
            }

            // Start and end times are parsed as times of day and pinned to today's date to build
            // the bar for the current window.
            val startZoned = TimeUtils.parseTime(promotion.offPeak?.startTime)
            val endZoned = TimeUtils.parseTime(promotion.offPeak?.endTime)
            val endTimeShort = TimeUtils.formatShortTime(endZoned)
            val startTimeShort = TimeUtils.formatShortTime(startZoned)
            val now = LocalDateTime.now()
            val startTimeTracker = startZoned.atDate(now.toLocalDate())

            // an off-peak window that ends before it starts runs into the next day
            val endTimeTracker = endZoned
                .atDate(now.toLocalDate())
                .plusDays(if (startZoned.isAfter(endZoned)) 1L else 0L)

            val adaptiveExpiry =
                DateUtils.parseDateTime(promotion.adaptiveExpiryDate)
            // All four instants are converted with the same UTC offset, so only their differences
            // matter; these differences are plain wall-clock seconds.
            val endSeconds = endTimeTracker.toEpochSecond(ZoneOffset.UTC)
            val startSeconds = startTimeTracker.toEpochSecond(ZoneOffset.UTC)
            val currentSeconds = now.toEpochSecond(ZoneOffset.UTC)
            val expirySeconds = adaptiveExpiry.toEpochSecond(ZoneOffset.UTC)
            // Length of the window in seconds: 22:00 to 06:00 the next day gives 28800.
            val dayLength = endSeconds - startSeconds
            val currentProgress = currentSeconds - startSeconds


            // Fraction of the window already elapsed: at 23:00 in that window, 3600 / 28800 =
            // 0.125.
            val dayProgress = currentProgress / dayLength.toFloat()
            holder.startProgressText.setText(startTimeShort)
            holder.endProgressText.setText(endTimeShort)

            val currentTimeShort = TimeUtils.formatShortTime(now.toLocalTime())



            // The bar is drawn as two halves, each with its own 0 to 1 progress, so a window
            // fraction f below 0.5 fills the start half to f times 2 and anything above fills the
            // end half to (f minus 0.5) times 2.
            if (offPeakData.isAvailableToday()) {
                // When the adaptive expiry falls before the window ends, the reachable part of the
                // bar is capped at the expiry instant and labelled with its time.
                if (expirySeconds < endSeconds) {
                    val expiryTimeShort =
                        TimeUtils.formatShortTime(adaptiveExpiry.toLocalTime())

                    // Expiry's position in the window: 0.3 caps the start half at 0.6 and leaves
                    // the end half empty; 0.75 fills the start half and caps the end half at 0.5.
                    val expiryProgress = (expirySeconds - startSeconds) / dayLength.toFloat()
                    if (expiryProgress < 0.5) {
                        holder.startProgressText.maxProgress = expiryProgress * 2
                        holder.startProgressText.maxProgressText = expiryTimeShort
                        holder.endProgressText.maxProgress = 0f
                    } else {
                        holder.startProgressText.maxProgress = 1f
                        holder.endProgressText.maxProgress = (expiryProgress - 0.5f) * 2
                        holder.endProgressText.maxProgressText = expiryTimeShort
                    }
                } else {
                    // Expiry after the window end leaves both halves uncapped.
                    holder.startProgressText.maxProgress = 1f
                    holder.endProgressText.maxProgress = 1f
                }

                // Same split for the current time; before the midpoint the end half is emptied, and
                // past it the time label moves to the end half and the start half's label is cleared.
                if (dayProgress < 0.5) {
                    holder.startProgressText.progress = dayProgress * 2
                    holder.startProgressText.currentProgressText = currentTimeShort
                    holder.endProgressText.progress = 0f
                    holder.endProgressText.currentProgressText = ""
                } else {
                    holder.startProgressText.progress = 1f
                    holder.startProgressText.currentProgressText = ""
                    holder.endProgressText.progress = (dayProgress - 0.5f) * 2
                    holder.endProgressText.currentProgressText = currentTimeShort
                }
            } else {

                // On days without an off-peak window both halves are drawn as fully elapsed.
                holder.startProgressText.progress = 1f
                holder.endProgressText.progress = 1f
            }

            // The meter is set up the same way as in the active row, except that it draws filled
            // ticks in grey.
            holder.meter.filledTickColor = Color.GRAY

            holder.meter.setMinimumText("0")
            val bubbleValue = createUnitValue(promotion)
            val bubbleUnit = context.getString(bubbleValue.getUnitRes())

            holder.meter.setMaxText(
                promotion.value.toString(),
                context.getString(promotion.typeUnitResource)
            )
            holder.meter.setBubbleText(bubbleValue.format(2), bubbleUnit)

            // Unlike the active row, this share is a 0 to 1 fraction, so it goes to setProgress
            // without dividing by 100.
            val percentage = promotion.amountFloat / promotion.quotaFloat

            holder.meter.setProgress(1 - percentage)
            holder.unlimitedQuotaText.setViewVisible(promotion.isUnlimited)

            // The reorder button is shown only when reordering is enabled, and its tap reaches the
            // same listener callback as a card tap.
            if (promotion.allowedActions.reorder.enabled) {
                holder.reOrderButton.showView()
                holder.reOrderButton.setOnClickListener { itemClickListener.onItemClicked(promotion) }
            } else {
                holder.reOrderButton.hideView()
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View
        val layoutInflater = LayoutInflater.from(parent.context)
        // Type 0 is a header, 2 an active promotion and 3 an active off-peak promotion; any other
        // value, including 1, gets the plain promotion row.
        return when (viewType) {
            0 -> {
                itemView = layoutInflater.inflate(R.layout.row_promotion_header, parent, false)
                HeaderViewHolder(itemView)
            }

            2 -> {
                itemView = layoutInflater.inflate(R.layout.row_active_promotion, parent, false)
                ActivePromotionViewHolder(itemView)
            }

            3 -> {
                itemView = layoutInflater.inflate(R.layout.row_active_off_peek_promotion, parent, false)
                OffPeakViewHolder(itemView)
            }
            else -> {
                itemView = layoutInflater.inflate(R.layout.row_promotion, parent, false)
                PromotionViewHolder(itemView)
            }
        }
    }

    /**
     * Holds a header's title and the separator line drawn above it.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.promotionHeaderTV)
        val separatorView: View = itemView.findViewById(R.id.separatorView)
    }

    /**
     * Looks up the views of a promotion that can still be ordered once, when the holder is
     * created, so binding only sets their contents.
     */
    inner class PromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.titleTv)
        val accountLabel: TextView = itemView.findViewById(R.id.accountLabelTv)
        val typeIcon: ImageView = itemView.findViewById(R.id.promoTypeIv)
        val offPeakText: TextView = itemView.findViewById(R.id.offPeakPeriodTv)
        val availableText: TextView = itemView.findViewById(R.id.availableTv)
        val counterHolder: View = itemView.findViewById(R.id.counterViewHolder)
        val daysCounter: CounterView = itemView.findViewById(R.id.daysCounter)
        val hoursCounter: CounterView = itemView.findViewById(R.id.hoursCounter)
        val minutesCounter: CounterView = itemView.findViewById(R.id.minutesCounter)
        val cardView: MaterialCardView = itemView.findViewById(R.id.promotionItemHolder)
    }


    /**
     * Views of an active promotion: the usage wave, the meter, the percentage, the expiry subtitle
     * and the reorder overlay.
     */
    inner class ActivePromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val meter: MeasuredMeter = itemView.findViewById(R.id.measuredMeter)
        val percentageText: TextView = itemView.findViewById(R.id.percentageTv)
        val titleText: TextView = itemView.findViewById(R.id.titleTv)
        val subtitleText: TextView = itemView.findViewById(R.id.subtitleTv)
        val waveLoader: MultiWaveHeader = itemView.findViewById(R.id.waveLoader)
        val statusText: TextView = itemView.findViewById(R.id.promoStatusTv)
        val reOrderButton: TextView = itemView.findViewById(R.id.reOrderBtn)
        val reOrderOverlay: FrameLayout = itemView.findViewById(R.id.reOrderOverLay)
    }

    /**
     * Views of an active off-peak promotion, including the two ProgressText halves that together
     * form the day-progress bar.
     */
    inner class OffPeakViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val meter: MeasuredMeter = itemView.findViewById(R.id.measuredMeter)
        val highlighter: MultiStateHighlighter = itemView.findViewById(R.id.multiStateHighlighter)
        val titleText: TextView = itemView.findViewById(R.id.titleTv)
        val daysCounter: CounterView = itemView.findViewById(R.id.daysCounter)
        val hoursCounter: CounterView = itemView.findViewById(R.id.hoursCounter)
        val minutesCounter: CounterView = itemView.findViewById(R.id.minutesCounter)
        val countDownHolder: View = itemView.findViewById(R.id.countDownHolder)
        val startProgressText: ProgressText = itemView.findViewById(R.id.startProgressText)
        val endProgressText: ProgressText = itemView.findViewById(R.id.endProgressText)
        val inUseTag: TextView = itemView.findViewById(R.id.inUseTag)
        val statusText: TextView = itemView.findViewById(R.id.promoStatusTv)
        val reOrderButton: ImageButton = itemView.findViewById(R.id.reOrderBtn)
        val unlimitedQuotaText: TextView = itemView.findViewById(R.id.unlimitedQuotaTv)
    }

}
