/*
 * Loads the promotion catalog from the network and publishes progress as a DataState in LiveData
 * for the screen to observe. The state starts as DataInitial and moves to DataLoading when a
 * request starts. It then ends as DataLoaded with the list or as DataError. Callers may call
 * loadList on every screen start, because it skips the request once a list is loaded unless
 * forced.
 */
package com.veldeno.promotions.catalog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.network.ApiClient
import com.veldeno.network.api.PromotionCatalogApi
import com.veldeno.model.PromotionCatalog
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataInitial
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PromotionsCatalogViewModel(client: ApiClient) : ViewModel() {

   private val promotionsApi: PromotionCatalogApi = client.createService(PromotionCatalogApi::class.java)

    /**
     * Created on first access and seeded with DataInitial, so a new observer always receives a
     * state at once.
     */
    val catalogState: MutableLiveData<DataState<List<PromotionCatalog>>> by lazy {
        MutableLiveData<DataState<List<PromotionCatalog>>>().also {
            it.value = DataInitial<List<PromotionCatalog>>()
        }
    }

    fun loadList(force: Boolean = false) {
        when {
            // Example: after a successful load, loadList() does nothing and loadList(true)
            // reloads. Only DataLoaded is checked, so a call during DataLoading starts another
            // request.
            !force && catalogState.value is DataLoaded -> Unit
            else -> {
                viewModelScope.launch {
                    catalogState.postValue(DataLoading())
                    try {
                        // give up after five seconds
                        withTimeout(5000L) {
                            // await suspends until the response arrives, and withTimeout cancels
                            // it after the limit.
                            val catalogResponse = promotionsApi.getPromotionCatalog().await()
                            catalogResponse.result.let {
                                // When the response has no result, the loading ends in an
                                // error, as a failed request does.
                                if (it != null) {
                                    catalogState.postValue(DataLoaded(it))
                                } else {
                                    catalogState.postValue(DataError())
                                }

                            }
                        }

                    } catch (e: Exception) {
                        catalogState.postValue(DataError())

                    }
                }
            }
        }
    }
}
