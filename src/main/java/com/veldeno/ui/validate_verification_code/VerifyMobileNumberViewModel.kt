/*
 * Both public calls pass their Retrofit request to submit as a lambda. submit sets FormLoading at
 * once, then awaits the reply in viewModelScope and sets FormSuccess with the reply's message, or
 * "" when it has none. An HTTP error that carries an error body becomes FormError with that parsed
 * body. Any other exception, such as a timeout or an I/O error, becomes FormError with a
 * NetworkFailure.
 */
package com.veldeno.ui.validate_verification_code

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.model.response.ResponseWrapper
import com.veldeno.network.ApiClient
import com.veldeno.network.api.MobileApi
import com.veldeno.network.api.ServicesApi
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormInitial
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Completes a mobile number change whose code was confirmed: the profile's (type 1) or a service's (type 2).
 * FormSuccess carries the server's message.
 */
class VerifyMobileNumberViewModel(client: ApiClient) : ViewModel() {
    private val mobileApi: MobileApi = client.createService(MobileApi::class.java)
    private val servicesApi: ServicesApi = client.createService(ServicesApi::class.java)
    /**
     * Starts at FormInitial, so observers see a state before any call.
     */
    val formState = MutableLiveData<FormState>().apply { value = FormInitial() }

    fun updateProfilePhoneNumber(params: HashMap<String, String>) = submit { mobileApi.updateProfilePhoneNumber(params) }

    fun confirmServiceMobileNumber(serviceId: String, params: HashMap<String, String>) =
        submit { servicesApi.confirmServiceMobileNumber(serviceId, params) }

    /**
     * The request is built inside the try, so an exception while building it also ends as
     * FormError.
     */
    private fun submit(call: () -> Deferred<ResponseWrapper<Any>>) {
        // Set with value rather than postValue, so submit must be called on the main thread;
        // viewModelScope runs on the main dispatcher, so the later sets happen there too.
        formState.value = FormLoading()
        viewModelScope.launch {
            try {
                formState.value = FormSuccess(call().await().message ?: "")
            } catch (e: Exception) {
                // An HttpException without an error body falls through to NetworkFailure.
                formState.value = if (e is HttpException && e.response()?.errorBody() != null)
                    FormError(ResponseFailure.from(e.response()?.errorBody()))
                else
                    FormError(NetworkFailure())
            }
        }
    }
}
