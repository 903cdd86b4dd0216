/*
 * Sends top-up requests through ServicesApi in viewModelScope and reports their progress on one
 * shared formState. Each request posts Loading, then either Success with the server's message or
 * an Error. An HTTP error that carries a body becomes a ResponseFailure, and any other exception
 * becomes a network failure. reset puts the state back to Initial, and the alias methods at the
 * end forward to these calls.
 */
package com.veldeno.fragments.account_details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.network.ApiClient
import com.veldeno.network.api.ServicesApi
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormInitial
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.SingleEventLiveData
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

class AccountDetailsViewModel(client: ApiClient) : ViewModel() {

    private val api: ServicesApi = client.createService(ServicesApi::class.java)

    /**
     * Created lazily, with FormInitial already set, so the first observer sees the initial state.
     */
    val formState: SingleEventLiveData<FormState> by lazy {
        SingleEventLiveData<FormState>().apply { setValue(FormInitial()) }
    }

    /**
     * Returns the same formState it updates, so callers can observe it directly. The whole call is
     * limited to 5 seconds. A timeout is caught as an ordinary Exception and reported as a
     * TopUpNetworkFailure built from the "voucher" parameter, which becomes "null" if that key is
     * absent.
     */
    fun topup(serviceId: String, params: HashMap<String, String>)
            : SingleEventLiveData<FormState> {
        viewModelScope.launch {
            formState.postValue(FormLoading())
            try {
                withTimeout(5000L) {
                    val deferred = api.topUp(serviceId, params)
                    formState.postValue(FormSuccess(deferred.await().message))
                }
            } catch (e: Exception) {
                when {
                    e is HttpException && e.response()?.errorBody() != null ->
                        formState.postValue(FormError(ResponseFailure.from(e.response()?.errorBody())))
                    else ->
                        formState.postValue(FormError(TopUpNetworkFailure(params["voucher"].toString())))
                }
            }
        }
        return formState
    }

    /**
     * Unlike topup, this call has no timeout, reports a plain NetworkFailure and returns nothing.
     */
    fun topUpDevice(serviceId: String, params: HashMap<String, String>) {
        viewModelScope.launch {
            formState.postValue(FormLoading())
            try {
                val deferred = api.topUpDevice(serviceId, params)
                formState.postValue(FormSuccess(deferred.await().message))
            } catch (e: Exception) {
                when {
                    e is HttpException && e.response()?.errorBody() != null ->
                        formState.postValue(FormError(ResponseFailure.from(e.response()?.errorBody())))
                    else ->
                        formState.postValue(FormError(NetworkFailure()))
                }
            }
        }
    }

    fun reset() {
        // setValue updates the state synchronously, whereas the request paths post their updates.
        formState.setValue(FormInitial())
    }

    // The names the screens call these by.
    fun enterVoucher(serviceId: String, params: Map<String, String>) = topup(serviceId, HashMap(params))
    fun topUpAccount(serviceId: String, params: HashMap<String, String>) = topup(serviceId, params)
    fun topUpVoucher(serviceId: String, params: HashMap<String, String>) = topup(serviceId, params)
    fun submitVoucher(serviceId: String, params: HashMap<String, String>) = topUpDevice(serviceId, params)
    fun getTopUpState() = formState
    fun resetState() = reset()
    fun resetTopUpState() = reset()
    fun clearState() = reset()
}
