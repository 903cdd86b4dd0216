/*
 * Shows one promotion's details and lets the user order it. onActivityCreated reads a JSON-encoded
 * Promotion and an optional service id from the hosting activity's intent extras. It then fills
 * every view from the promotion and finally registers a form-state listener on
 * ApplicableServicesViewModel. Ordering with a known service id asks for fingerprint or passcode,
 * then claims the promotion through the view model, whose form states drive the progress, success
 * and error feedback. Without a service id it opens the applicable accounts list instead. A
 * promotion that has not started yet shows a countdown and a disabled order button.
 */
package com.veldeno.ui.promotions.details

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.cache.AccountServiceDao
import com.veldeno.promotions.list.PromotionsListFragment
import com.veldeno.model.Promotion
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.ui.promotions.details.applicable.ApplicableAccountsFragment
import com.veldeno.ui.promotions.details.applicable.ApplicableServicesViewModel
import com.veldeno.ui.promotions.details.applicable.FormStateListener
import com.veldeno.ui.promotions.list.views.CounterView
import com.veldeno.format.DateUtils
import com.veldeno.format.TimeUtils
import com.veldeno.util.hideView
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showSuccessDialog
import com.veldeno.util.verifyFingerprintOrPasscode
import androidx.core.content.ContextCompat
import org.jetbrains.anko.backgroundDrawable
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.greenrobot.eventbus.EventBus

class PromotionDetailsFragment : BaseFragment<Boolean>() {
    // receive the promotion from intent extras
    private lateinit var promotion: Promotion
    /**
     * Null means no service was chosen before this screen opened; onOrderClicked uses it to pick
     * between claiming directly and choosing an account.
     */
    private var serviceId:String? = null

    // the view model is created lazily on first use.
    val viewModel: ApplicableServicesViewModel by lazy {
        getViewModel(ApplicableServicesViewModel::class)

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_promotion_details
    }



    /**
     * The listener is handed to the view model, which calls it for each form state. On success it
     * posts PromotionsListFragment.RefreshEvent on the default EventBus and goes back once the
     * dialog is confirmed.
     */
    private fun observeFormState() {
        viewModel.setListener(object : FormStateListener {
            override fun onFormStateChanged(state: FormState) {

                if (state is FormLoading) {
                    showProgress()
                } else if (state is FormSuccess<*>) {
                    hideProgressDialog()
                    // The success result is shown through its toString(), whatever type it has.
                    showSuccessDialog( this@PromotionDetailsFragment,state.result.toString(), onPositiveClicked = {

                        EventBus.getDefault().post(PromotionsListFragment.RefreshEvent())
                        activity?.onBackPressed()

                    })
                } else if (state is FormError) {
                    // an error has occurred.
                    hideProgressDialog()

                    // Only NetworkFailure and ResponseFailure get feedback; any other failure just
                    // hides the progress dialog.
                    if (state.failure is NetworkFailure) {
                        val toast =
                            Toast.makeText(requireActivity(), R.string.internet_error, Toast.LENGTH_SHORT)
                        toast.show()

                    } else if (state.failure is ResponseFailure) {
                        // get the error object.
                        val error = state.failure.error
                        // Nothing extra runs when the error dialog is confirmed.
                        showErrorDialog(this@PromotionDetailsFragment,error.message,
                            onPositiveClicked = {
                            }
                        )
                    }
                }
            }
        })
    }

    private var onBackClicked = View.OnClickListener {
        activity?.onBackPressed()
    }

    /**
     * The fallback branch casts the host to PromotionsActivity, so that path needs this fragment
     * to be hosted by PromotionsActivity.
     */
    private var onOrderClicked = View.OnClickListener {
        // claim the promotion for the given service after verification,
        // otherwise open the applicable accounts list to choose from
        if(serviceId!=null){
            // The claim only proceeds when verification reports true; a false status does nothing.
            verifyFingerprintOrPasscode(this){status->
                if (status){

                    // The service is looked up locally by id; if it is not found, no claim is sent
                    // and no form state follows.
                    val appliedService = AccountServiceDao().findById(serviceId)
                    appliedService?.let { service ->
                        val params = service.identityParams
                        // The promotion id is added as a string to the service's identity params,
                        // and that same map is what claimPromotion receives.
                        params["promotion_id"] = promotion.id.toString()
                        viewModel.claimPromotion(service.id,params)
                    }
                }
            }

        }else{
            (activity as PromotionsActivity).showFragment(ApplicableAccountsFragment.newInstance(promotion.id, null))

        }
    }

    /**
     * Extras are read from the activity's intent, not from the fragment arguments. promotion is
     * lateinit and is only set when promotion_json_key is present, so every view binding below
     * needs that key in the extras.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // extract the arguments from the intent extras.
        val intent = activity?.intent
        intent?.extras?.also {
            // we have the promotion in a json object,
            // extract it and de-serialize it to a promotion object
            it.getString("promotion_json_key")?.let { json ->
                promotion = Gson().fromJson(json, Promotion::class.java)
            }

            // A missing service_id_key yields null, which keeps the order button on the
            // account-picker path.
            serviceId = it.getString("service_id_key",null)

        }



        // handle the back click
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener(onBackClicked)

        // icon
        requireView().findViewById<ImageView>(R.id.typeIcon).setImageDrawable(ContextCompat.getDrawable(context!!,promotion.typeDrawableResource))

        // image
        Glide.with(this).load(promotion.image).into(
            requireView().findViewById<ImageView>(R.id.promotionImage)
        )


        // validity
        requireView().findViewById<TextView>(R.id.validityText).text = "${promotion.validity} ${getString(R.string.days)}"

        // order now button.
        requireView().findViewById<TextView>(R.id.orderPromotionBtn).setOnClickListener(onOrderClicked)

        // title.
        requireView().findViewById<TextView>(R.id.titleText).text = promotion.title
        // description.
        requireView().findViewById<TextView>(R.id.descriptionText).text = promotion.description
        // value / units.
        if (promotion.isUnlimited) {
            // Unlimited promotions show a fixed label instead of a value and unit.
            requireView().findViewById<TextView>(R.id.valueText).text = getString(R.string.unlimited)
        } else {
            // A value of 500 reads as "500 " followed by the string from typeUnitResource.
            requireView().findViewById<TextView>(R.id.valueText).text = "${promotion.value} ${getString(promotion.typeUnitResource)}"
        }
        // cost
        requireView().findViewById<TextView>(R.id.costText).text = if (promotion.cost == 0) {
            // Only a cost of exactly 0 shows the free label; a cost of 10 reads as "10 " followed
            // by the lyd string.
            getString(R.string.free)
        } else {
            "${promotion.cost} ${getString(R.string.lyd)}"
        }


        // show the off peak period when the promotion has one.
        promotion.offPeak?.let {
            // When offPeak is null, this text keeps whatever visibility the layout gives it.
            requireView().findViewById<TextView>(R.id.offPeakText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.offPeakText).text =
                getString(
                    R.string.off_peak_period,
                    TimeUtils.formatTimeString(it.startTime),
                    TimeUtils.formatTimeString(it.endTime)

                )
        }


        // Started promotions show the closing date, formatted dd/MM/yyyy, and hide the countdown.
        // Promotions that have not started show the countdown and disable ordering instead.
        if (promotion.availability.hasStarted) {

            val toDate = DateUtils.formatDate(promotion.availability.to,"dd/MM/yyyy")

            requireView().findViewById<TextView>(R.id.availabilityText).text = getString(R.string.order_before_inline,toDate)

            hideView(requireView().findViewById<LinearLayout>(R.id.counterViewHolder))

        } else {


            requireView().findViewById<TextView>(R.id.availabilityText).text = getString(R.string.available_in)
            // show the countdown lay out.
            requireView().findViewById<LinearLayout>(R.id.counterViewHolder).visibility = View.VISIBLE

            // countDown supplies days, hours and minutes separately, and each goes to its own
            // CounterView together with its label.
            val countDown = promotion.availability.countDown

            requireView().findViewById<CounterView>(R.id.daysCounter).setLabelText(getString(R.string.days))
            requireView().findViewById<CounterView>(R.id.daysCounter).setCounterText(countDown.days())
            requireView().findViewById<CounterView>(R.id.hoursCounter).setLabelText(getString(R.string.hours))
            requireView().findViewById<CounterView>(R.id.hoursCounter).setCounterText(countDown.hours())
            requireView().findViewById<CounterView>(R.id.minutesCounter).setLabelText(getString(R.string.minutes))
            requireView().findViewById<CounterView>(R.id.minutesCounter).setCounterText(countDown.minutes())

            // disable the order button.
            requireView().findViewById<TextView>(R.id.orderPromotionBtn).isEnabled = false
            // The order button is only disabled on this path; started promotions keep the button
            // as the layout defines it.
            requireView().findViewById<TextView>(R.id.orderPromotionBtn).backgroundDrawable = ContextCompat.getDrawable(context!!,R.drawable.gradient_disabled_button)

        }
        // observe for form state changes.
        observeFormState()

    }


}
