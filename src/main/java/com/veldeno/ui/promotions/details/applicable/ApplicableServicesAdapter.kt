/*
 * Shows one collapsible row per applicable service and fetches that service's promotion details
 * each time a row finishes expanding. Binding sets the label and username, makes a header tap
 * toggle the row, and installs an expansion listener. That listener rotates the arrow and, on
 * reaching EXPANDED, asks the view model for promotion states keyed by service id. The callback
 * ignores results for a holder that now shows another service. Otherwise it switches between the
 * loading, error and detail views and wires the order button back to the click listener.
 */
package com.veldeno.ui.promotions.details.applicable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldeno.R
import com.veldeno.model.ApplicableService
import com.veldeno.model.Promotion
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.util.hideView
import com.veldeno.util.showView
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Only the first element of each pair is read by this adapter.
 */
class ApplicableServicesAdapter(private val context: Context,
                                private val applicableServices: List<Pair<ApplicableService, Boolean>>,
                                private val model: ApplicableServicesViewModel,
                                private val promotionId: Int,
                                private val itemClickListener: OnListItemClickListener<ApplicableService>) : RecyclerView.Adapter<ApplicableServicesAdapter.ServiceViewHolder>() {

  override fun getItemCount(): Int {
    return applicableServices.count()
  }

  override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
    val service : ApplicableService = applicableServices[position].first
    holder.labelTv.text = service.label
    holder.idTv.text = service.username

    holder.headerHolder.setOnClickListener {
      toggleExpansion(holder, it)
    }

    // Replaced on every bind so that the listener refers to the service now shown in this holder.
    holder.expandableLayout.setOnExpansionUpdateListener { expansionFraction, state ->
      onExpansionUpdate(holder,this, service, expansionFraction, state)
    }
    // A recycled holder may still be expanded on the previous service's promotion, so it starts
    // collapsed and loads this service's on its next expansion.
    if (holder.expandableLayout.isExpanded) holder.expandableLayout.toggle(false)

  }

  /**
   * Toggles with animation, so the expansion listener receives intermediate fractions before
   * EXPANDED or COLLAPSED.
   */
  private fun toggleExpansion(holder: ServiceViewHolder, view: View) {
      holder.expandableLayout.toggle(true)
  }

  private fun onExpansionUpdate(holder: ServiceViewHolder,
                                adapter: ApplicableServicesAdapter,
                                service: ApplicableService,
                                expansionFraction: Float,
                                state: Int) {
    // Maps the animation progress to the arrow angle: 0 collapsed, 1 expanded, so a fraction of
    // 0.5 gives 90 degrees.
    holder.arrowImage.rotation = expansionFraction * 180

    // Every expansion that reaches EXPANDED issues a new load call; collapsing issues none.
    if (state == ExpandableLayout.State.EXPANDED) {
      model.loadPromotionForService(adapter.promotionId, service.id) {
        // The callback gets states keyed by service id. A missing entry matches no branch and
        // leaves the row's views unchanged, as does a holder recycled for another service since.
        if (applicableServices.getOrNull(holder.adapterPosition)?.first?.id != service.id) return@loadPromotionForService
        val promotionState = it[service.id]
        when (promotionState) {
          is DataLoading -> {
            hideView(holder.detailsHolder)
            showView(holder.loadingView)
          }
          is DataError -> {
            hideView(holder.detailsHolder)
            hideView(holder.loadingView)
            showView(holder.errorView)
          }
          is DataLoaded -> {
            hideView(holder.loadingView)
            hideView(holder.errorView)
            showView(holder.detailsHolder)
            val promotion = promotionState.data
            holder.promoTitleTv.text = promotion.title
            // A cost of 0 shows the free string; a cost of 5 shows "5" followed by the currency
            // string.
            holder.costTv.text = if (promotion.cost == 0) context.getString(R.string.free) else "${promotion.cost} ${context.getString(R.string.lyd)}"
            holder.validityTv.text = "${promotion.validity} ${context.getString(R.string.days)}"
            // Unlimited promotions show the unlimited text in place of the value and unit.
            if (promotion.isUnlimited) {
              holder.valueTv.text = context.getString(R.string.unlimited)
            } else {
              holder.valueTv.text = "${promotion.value} ${context.getString(promotion.typeUnitResource)}"
            }
            holder.typeImage.setImageResource(Promotion.getPromotionIcon(promotion.type))

            // Set only once details have loaded; the fragment's onItemClicked then authenticates
            // and claims or redeems for this service.
            holder.orderButton.setOnClickListener {
              itemClickListener.onItemClicked(service)
            }
          }
        }
      }
    }

  }

  /**
   * Each view is looked up once per holder and reused across binds.
   */
  inner class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val labelTv = view.findViewById<TextView>(R.id.accountLabelTv)
    val idTv = view.findViewById<TextView>(R.id.accountIdTv)
    val arrowImage = view.findViewById<ImageView>(R.id.expandableArrow)
    val headerHolder = view.findViewById<View>(R.id.headerHolder)
    val loadingView = view.findViewById<View>(R.id.loadingView)
    val errorView = view.findViewById<View>(R.id.errorLayout)
    val detailsHolder = view.findViewById<View>(R.id.detailsHolder)
    val expandableLayout = view.findViewById<ExpandableLayout>(R.id.expandableLayout)

    val validityTv = view.findViewById<TextView>(R.id.validityTv)
    val valueTv = view.findViewById<TextView>(R.id.promoValue)
    val promoTitleTv = view.findViewById<TextView>(R.id.promoTitleTv)
    val costTv = view.findViewById<TextView>(R.id.costTv)
    val orderButton = view.findViewById<TextView>(R.id.orderPromotionBtn)
    val typeImage = view.findViewById<ImageView>(R.id.promoTypeIv)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
    // attachToRoot is false because RecyclerView attaches the row itself.
    return ServiceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_applicable_service, parent, false))
  }
}
