/*
 * Fetches promotion catalog details from the backend and publishes the outcome as a DataState in a
 * LiveData. The state starts as DataInitial, moves to DataLoading when a load begins, then ends in
 * DataLoaded with the result or in DataError. The LiveData is built lazily by the companion object
 * on first access. Every later update uses postValue, so it reaches observers asynchronously on
 * the main thread.
 */
package com.veldeno.ui.promotions.catalog.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.model.PromotionCatalogDetails
import com.veldeno.network.ApiClient
import com.veldeno.network.api.PromotionCatalogApi
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataInitial
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PromotionCatalogDetailsViewModel(client: ApiClient) : ViewModel() {

    /**
     * The API service is created once per view model from the injected client.
     */
    private val repository: PromotionCatalogApi = client.createService(PromotionCatalogApi::class.java)

    // the state live data.
    val stateLiveData: MutableLiveData<DataState<PromotionCatalogDetails>> by lazy(
        InitialStateSupplier
    )

    // loads the promotion catalog details from the backend
    fun loadCatalogDetails(type:String,id: Int) {
        viewModelScope.launch {
            stateLiveData.postValue(DataLoading())
            try {
                // timeout after 5 seconds
                withTimeout(1000 * 5) {
                    // await suspends inside the timeout block, so a slow response is cut off after
                    // 5000 ms.
                    val response = repository.getPromotionCatalogDetails(type,id).await()
                    // A null result is posted as an error, so observers leave the DataLoading state.
                    response.result?.let {
                        stateLiveData.postValue(DataLoaded(it))
                    } ?: stateLiveData.postValue(DataError())

                }
            } catch (e: Exception) {
                // Any failure, including the timeout exception thrown by withTimeout, ends as a
                // plain DataError; the exception itself is dropped.
                stateLiveData.postValue(DataError())
            }

        }

    }


    private companion object InitialStateSupplier : () -> MutableLiveData<DataState<PromotionCatalogDetails>> {
        /**
         * Runs on the first read of stateLiveData and sets value directly rather than posting it,
         * so DataInitial is already present when the first observer attaches; that first read must
         * therefore happen on the main thread.
         */
        override fun invoke(): MutableLiveData<DataState<PromotionCatalogDetails>> {
            return MutableLiveData<DataState<PromotionCatalogDetails>>().also {
                it.value = DataInitial<PromotionCatalogDetails>()
            }
        }
    }
}
