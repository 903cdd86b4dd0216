/*
 * Loads remote version info through VersionApi and publishes progress in versionState as
 * DataLoading, then DataLoaded or DataError. The request runs in viewModelScope, so it is
 * cancelled when the view model is cleared.
 */
package com.veldeno.fragments.aboutMyLtt

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.model.RemoteVersionInfo
import com.veldeno.network.ApiClient
import com.veldeno.network.api.VersionApi
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataInitial
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import kotlinx.coroutines.launch
import retrofit2.HttpException

class VersionCheckerViewModel(client: ApiClient) : ViewModel() {
    private val versionApi = client.createService(VersionApi::class.java)

    val versionState = MutableLiveData<DataState<RemoteVersionInfo>>().apply {
        DataInitial<RemoteVersionInfo>()
    }

    fun getVersionInfo() {
        // Set synchronously before the coroutine starts, so observers see the loader right away.
        versionState.value = DataLoading()
        viewModelScope.launch {
            try {
                val version = versionApi.getVersion().await()
                versionState.value = DataLoaded(version)
            } catch (e: Exception) {
                if (e is HttpException) {
                    // An HTTP error with a body becomes a ResponseFailure; return@launch keeps the
                    // generic NetworkFailure below from overwriting it.
                    e.response()?.errorBody()?.let {
                        val failure = ResponseFailure.from(it)
                        versionState.value = DataError(failure)
                        return@launch
                    }
                }

                // Reached for any other exception, or for an HTTP error without a body.
                versionState.value = DataError(NetworkFailure())
            }
        }
    }
}
