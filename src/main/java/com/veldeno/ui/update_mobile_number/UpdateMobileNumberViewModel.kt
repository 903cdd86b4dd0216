/*
 * Two methods each send a mobile-number change request and report its progress and outcome through
 * the shared `formState`: one request is for the profile through `MobileApi`, the other is for a
 * service through `ServicesApi`. Each method sets `FormLoading`, then awaits the call in
 * `viewModelScope` and ends in `FormSuccess` or `FormError`. Both methods write the same LiveData,
 * so whichever request finishes last decides the final state.
 */
package com.veldeno.ui.update_mobile_number

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import kotlinx.coroutines.launch
import retrofit2.HttpException

class UpdateMobileNumberViewModel(client: ApiClient) : ViewModel() {
  private val mobileService: MobileApi = client.createService(MobileApi::class.java)
  private val serviceApi: ServicesApi = client.createService(ServicesApi::class.java)
  /**
   * Starts at `FormInitial`, so an observer gets a value before any request is made. Writing
   * `value` from the coroutines works because `viewModelScope` runs on the main thread.
   */
  val formState = MutableLiveData<FormState>().apply {
    value = FormInitial()
  }

  fun updateProfileMobileNumber(mobileNumber: String) {
    formState.value = FormLoading()
    viewModelScope.launch {
      try {
        // If `result` is null, `FormSuccess(null)` is posted rather than an error.
        val response = mobileService.requestMobileChange(mobileNumber).await().result?.data()
        formState.value = FormSuccess(response)
      } catch (ex: Exception) {
        // Only an HTTP error that carries an error body is parsed into a `ResponseFailure`. Any
        // other exception, including an `HttpException` without a body, becomes a
        // `NetworkFailure`.
        if (ex is HttpException && ex.response()?.errorBody() != null) {
          val error = ResponseFailure.from(ex.response()?.errorBody())
          formState.value = FormError(error)
        } else {
          formState.value = FormError(NetworkFailure())
        }
      }
    }
  }

  fun updateServiceMobileNumber(serviceId: String, params: HashMap<String, String>) {
    formState.value = FormLoading()
    viewModelScope.launch {
      try {
        val result = serviceApi.requestMobileChange(serviceId, params).await().result?.data()
        formState.value = FormSuccess(result)
      } catch (ex: Exception) {
        if (ex is HttpException && ex.response()?.errorBody() != null) {
          val error = ResponseFailure.from(ex.response()?.errorBody())
          formState.value = FormError(error)
        } else {
          formState.value = FormError(NetworkFailure())
        }
      }
    }
  }
}
