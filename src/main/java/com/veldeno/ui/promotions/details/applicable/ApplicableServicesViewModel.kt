/*
 * Backs the promotion's applicable-services screen with three independent request paths, each run
 * on viewModelScope and bounded by a five-second timeout. loadList publishes a list of service
 * pairs through listState. claimPromotion reports its states only to the registered listener.
 * loadPromotionForService caches one DataState per service id in promotionStates and passes the
 * whole map to the caller's callback.
 */
package com.veldeno.ui.promotions.details.applicable

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.model.ApplicableService
import com.veldeno.model.Promotion
import com.veldeno.network.ApiClient
import com.veldeno.network.api.PromotionApi
import com.veldeno.network.api.ServicesApi
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListInitial
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListLoading
import com.veldeno.shared.state.ListState
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

/**
 * Loads the applicable services for a promotion and that promotion on each service. Claim
 * progress goes to the listener rather than to LiveData.
 */
class ApplicableServicesViewModel(client: ApiClient) : ViewModel() {

    private val promotionService = client.createService(PromotionApi::class.java)
    private val claimService = client.createService(ServicesApi::class.java)
    /**
     * While null, postFormState drops claim states, so the listener must be set before a claim
     * starts.
     */
    private var listener: FormStateListener? = null

    fun setListener(listener: FormStateListener?) {
        this.listener = listener
    }

    fun claimPromotion(id: String, formData: HashMap<String, String>) {
        // Posted before the coroutine is launched, so the listener sees loading even if the
        // request fails at once.
        postFormState(FormLoading())
        viewModelScope.launch {
            try {
                val res = withTimeout(5000L) {
                    claimService.claimPromotion(id, formData).await()
                }
                postFormState(FormSuccess(res.message))
            } catch (e: Exception) {
                // An HTTP error with a body is parsed into a ResponseFailure; timeouts, other
                // exceptions and HTTP errors without a body become NetworkFailure.
                if (e is HttpException && e.response()?.errorBody() != null) {
                    postFormState(FormError(ResponseFailure.from(e.response()?.errorBody())))
                } else {
                    postFormState(FormError(NetworkFailure()))
                }
            }
        }
    }

    fun loadList(promotionId: Int) {
        viewModelScope.launch {
            listState.value = ListLoading()
            try {
                // Each Boolean marks a service as active: available services come first with
                // false, then active ones with true, so 2 available and 1 active give
                // [(a1,false),(a2,false),(s1,true)].
                val services = arrayListOf<Pair<ApplicableService, Boolean>>()
                withTimeout(5000L) {
                    // A null result leaves the list empty and yields ListLoaded, not an error.
                    promotionService.getApplicableServices(promotionId).await().result?.let {
                        it.available.forEach { a -> services.add(Pair(a, false)) }
                        it.active.forEach { a -> services.add(Pair(a, true)) }
                    }
                }
                listState.value = ListLoaded(services)
            } catch (e: Exception) {
                listState.value = ListError()
            }
        }
    }

    private fun postFormState(state: FormState) {
        listener?.onFormStateChanged(state)
    }

    // The live data starts with the initial state.
    val listState: MutableLiveData<ListState> by lazy {
        MutableLiveData<ListState>().apply { value = ListInitial() }
    }

    /**
     * Keyed by service id, not promotion id; an entry exists once a load has started, and that
     * stops repeat requests.
     */
    private val promotionStates = HashMap<Int, DataState<Promotion>>()

    fun loadPromotionForService(
        promotionId: Int,
        serviceId: Int,
        onStateChanged: (Map<Int, DataState<Promotion>>) -> Unit
    ) {
        // Only the first call for a service starts a request; later calls, including those after a
        // DataError, re-report the current map.
        if (promotionStates[serviceId] == null) {
            viewModelScope.launch {
                promotionStates[serviceId] = DataLoading()
                // The same mutable map is passed each time, so later updates also change a map the
                // callback kept.
                onStateChanged(promotionStates)
                try {
                    withTimeout(5000L) {
                        promotionService.getPromotion(promotionId, serviceId).await().result?.let {
                            promotionStates[serviceId] = DataLoaded(it)
                            onStateChanged(promotionStates)
                        } ?: run {
                            // A null result is an error, so the row leaves its loading state.
                            promotionStates[serviceId] = DataError()
                            onStateChanged(promotionStates)
                        }
                    }
                } catch (e: Exception) {
                    promotionStates[serviceId] = DataError()
                    onStateChanged(promotionStates)
                }
            }
        } else {
            onStateChanged(promotionStates)
        }
    }

}
