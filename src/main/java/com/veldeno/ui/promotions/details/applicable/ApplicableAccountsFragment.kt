/*
 * Shows the accounts a promotion can be applied to, and lets the user claim the promotion or
 * redeem a coupon on one of them. onCreate reads the promotion id and coupon code that newInstance
 * stored, starts the list load and observes list state. A non-empty list is handed to
 * ApplicableServicesAdapter. A row's order button comes back through onItemClicked, which asks for
 * fingerprint or passcode, builds request params from the cached account and sends them to coupon
 * redemption or claimPromotion. Both paths report through handleFormState, which shows progress, a
 * success dialog or an error, then leaves the screen.
 */
package com.veldeno.ui.promotions.details.applicable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.cache.AccountServiceDao
import com.veldeno.model.ApplicableService
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListLoading
import com.veldeno.shared.state.ListState
import com.veldeno.ui.coupon.CouponViewModel
import com.veldeno.util.hideView
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showSuccessDialog
import com.veldeno.util.showView
import com.veldeno.util.verifyFingerprintOrPasscode
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.HashMap

class ApplicableAccountsFragment : BaseFragment<Unit>(),
    OnListItemClickListener<ApplicableService> {

  /**
   * Also passed to each adapter so that rows can load the promotion details for their own service.
   */
  val model: ApplicableServicesViewModel by viewModel()

  private val couponViewModel: CouponViewModel by viewModel()

  /**
   * Stays -1 only when the fragment has no arguments; otherwise onCreate overwrites it with the
   * stored id.
   */
  var promotionId: Int = -1
  /**
   * Chooses the action in onItemClicked: null claims the promotion, non-null redeems this code
   * instead.
   */
  var couponCode: String? = null
  /**
   * Set on every row click before authentication, so the success dialog refreshes the service that
   * was actually ordered.
   */
  var selectedServiceId: String? = null
    private set
  override fun getLayoutId(): Int {
    return R.layout.fragment_applicable_accounts
  }

  /**
   * FormLoading shows progress; FormSuccess shows the result text and, once the dialog callback
   * runs, refreshes the selected service and leaves the screen. finishActivity is true for coupon
   * redemption, which closes the activity, and false for claims, which only go back one step.
   * FormError shows a toast for NetworkFailure and the server message for ResponseFailure; any
   * other failure only hides the progress dialog.
   */
  private fun handleFormState(formState: FormState, finishActivity: Boolean = false) {
    when (formState) {
      is FormLoading -> {
        showProgress()
      }

      is FormSuccess<*> -> {
        hideProgressDialog()
        showSuccessDialog(this, formState.result.toString()) {
          selectedServiceId?.let {
            LTTApplication().refreshAccountService(it, isNewService = false, notifyStatus = true)
          }
          if (finishActivity) {
            activity?.finish()
          } else {
            activity?.onBackPressed()
          }
        }
      }
      is FormError -> {
        hideProgressDialog()
        when (formState.failure) {
          is NetworkFailure -> {
            Toast.makeText(requireActivity(), R.string.internet_error, Toast.LENGTH_SHORT).show()
          }
          is ResponseFailure -> {
            showErrorDialog(this, formState.failure.error.message) {
            }
          }
        }
      }
    }
  }

  /**
   * Claim results from model.claimPromotion arrive through this listener, using the default
   * finishActivity of false.
   */
  private fun observeClaimState() {
    model.setListener(object : FormStateListener {
      override fun onFormStateChanged(formState: FormState) {
        handleFormState(formState)
      }
    })
  }


  /**
   * The keys written here must match the ones onCreate reads back.
   */
  companion object Factory {
    fun newInstance(promotionId: Int, couponCode: String?): ApplicableAccountsFragment {
      val fragment = ApplicableAccountsFragment()
      val arguments = Bundle()
      arguments.putInt("PROMOTION_ID_KEY", promotionId)
      arguments.putString("COUPON_CODE_KEY", couponCode)
      fragment.arguments = arguments
      return fragment
    }
  }
  private fun updateListState(listState: ListState) {
    when (listState) {
      is ListLoading -> {
        showView(requireView().findViewById(R.id.LoadingView))
      }
      is ListLoaded<*> -> {
        hideView(requireView().findViewById(R.id.LoadingView))
        hideView(requireView().findViewById(R.id.placeHolderView))
        // An empty result reuses the placeholder view with a "whoops" title and a
        // no-applicable-accounts message.
        if (listState.items.isEmpty()) {
          val view = requireView().findViewById<View>(R.id.placeHolderView)
          showView(view)
          view.findViewById<TextView>(R.id.placeHolderTitle).text = view.context.getString(R.string.whoops)

          view.findViewById<TextView>(R.id.placeHolderMessage)
              .text = getString(R.string.no_applicable_accounts_for_this_promo)
        } else {
          val view = requireView().findViewById<View>(R.id.placeHolderView)
          hideView(view)
          // The adapter reads only the first element of each pair.
          @Suppress("UNCHECKED_CAST")
          showApplicableServices(listState.items as List<Pair<ApplicableService, Boolean>>)
        }
      }
      is ListError -> {
        // Only the message is replaced, so the placeholder title keeps whatever it last showed.
        hideView(requireView().findViewById(R.id.LoadingView))
        showView(requireView().findViewById(R.id.placeHolderView))
        requireView().findViewById<TextView>(R.id.placeHolderMessage)
            .text = getString(R.string.feature_unavailable_offline)
      }
    }
  }

  /**
   * Builds a new adapter on every loaded state and passes the model, promotion id and this
   * fragment as click listener.
   */
  private fun showApplicableServices(applicableServices: List<Pair<ApplicableService, Boolean>>) {
    if (applicableServices.isNotEmpty()) {
      hideView(requireView().findViewById(R.id.placeHolderView))
      showView(requireView().findViewById(R.id.applicableServicesRV))
      // Skipped when the fragment is no longer attached, so the list is left unchanged.
      context?.let { context ->
        val adapter = ApplicableServicesAdapter(
          context, applicableServices, model, promotionId, this)
        requireView().findViewById<RecyclerView>(R.id.applicableServicesRV).adapter = adapter
        adapter.notifyDataSetChanged()
      }
    } else {
      showView(requireView().findViewById(R.id.placeHolderView))
      hideView(requireView().findViewById(R.id.applicableServicesRV))
    }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      promotionId = it.getInt("PROMOTION_ID_KEY")
      // The list load starts before the observer is added; LiveData then delivers the latest state
      // when the fragment becomes active.
      model.loadList(promotionId)
      couponCode = it.getString("COUPON_CODE_KEY")
    }

    model.listState.observe(this, Observer {
      updateListState(it)
    })

    observeClaimState()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // The view comes from the BaseFragment inflation of getLayoutId, so tvAccountTitle must exist
    // in that layout.
    return super.onCreateView(inflater, container, savedInstanceState).apply {
      findViewById<TextView>(R.id.tvAccountTitle).text = getString(R.string.select_account)
    }
  }
  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun applyCoupon(params: HashMap<String, String>) {
    // Redemption results come through this callback with finishActivity set to true.
    couponViewModel.redeem(params) {
      handleFormState(it, true)
    }
  }

  /**
   * Runs only after fingerprint or passcode succeeds. If the account is not found in the local
   * cache, nothing is sent and nothing is shown.
   */
  override fun onItemClicked(item: ApplicableService) {
    selectedServiceId = item.id.toString()
    verifyFingerprintOrPasscode(this) { isAuthenticated ->
      if (isAuthenticated) {
        val accountService = AccountServiceDao().findById(item.id.toString())
        accountService?.let {
          // Identity params from the cached account are the base of both requests; promotion_id is
          // always added.
          val identityParams = it.getIdentityParams()
          identityParams["promotion_id"] = promotionId.toString()
          if (couponCode != null) {
            // The coupon path also puts the account id into the params, whereas claimPromotion
            // takes it as a separate argument.
            identityParams["code"] = couponCode!!
            identityParams["service_account_id"] = accountService.id
            applyCoupon(identityParams)
          } else {
            model.claimPromotion(accountService.id, identityParams)
          }
        }
      }
    }
  }
}
