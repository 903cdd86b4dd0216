/*
 * Runs the devices list and delete requests on viewModelScope and reports their progress through
 * two LiveData streams, listState and formState. Each call sets a loading state, awaits the API
 * response, then sets a loaded or success state, or an error state. Values are assigned directly
 * because viewModelScope runs on the main dispatcher.
 */
package com.veldeno.associateddevices

import androidx.lifecycle.MutableLiveData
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
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListInitial
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListLoading
import com.veldeno.shared.state.ListState

import kotlinx.coroutines.launch

import retrofit2.HttpException

class AssociatedDevicesViewModel(client: ApiClient): ViewModel() {

    private val api = client.createService(ServicesApi::class.java)

    val listState by lazy { MutableLiveData<ListState>().apply { ListInitial() } }

    val formState by lazy { MutableLiveData<FormState>().apply { FormInitial() } }

    fun deleteDevice(deviceId: Int, formData: HashMap<String, String>) {
        viewModelScope.launch {
            try {
                formState.value = FormLoading()
                api.deleteDevice(deviceId, formData).await().let {
                    // The response's message becomes the success result the fragment shows in a
                    // toast.
                    formState.value = FormSuccess(it.message)
                }
            } catch (e: Exception) {
                // An HTTP error with a body is parsed into a ResponseFailure so the server's
                // message can be shown; any other exception, including connection errors, becomes
                // a NetworkFailure.
                if (e is HttpException && e.response()?.errorBody() != null) {
                    formState.value = FormError(ResponseFailure.from(e.response()?.errorBody()))
                } else {
                    formState.value = FormError(NetworkFailure())
                }
            }
        }
    }

    fun loadList(formData: Map<String, String>) {
        viewModelScope.launch {
            listState.value = ListLoading()
            try {
                api.getDevices(formData).await().let {
                    // A response without a result ends in ListError, the same state as a failed
                    // request.
                    if (it.result != null)
                        listState.value = ListLoaded(it.result!!)
                    else
                        listState.value = ListError()
                }
            } catch (e: Exception) {
                listState.value = ListError()
            }
        }
    }
}
