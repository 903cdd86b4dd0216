/*
 * Fetches promotions and promotion slides through a PromotionApi built from the injected client
 * and publishes each as a ListState LiveData. Each LiveData starts at ListInitial, and a load sets
 * ListLoading before a 5 second limited request ends in ListLoaded or ListError. buildItems turns
 * a PromotionsList into section headers followed by typed rows, and the fragment uses it for both
 * network and cached data.
 */
package com.veldeno.promotions.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.veldeno.R
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionsList
import com.veldeno.shared.ListItem
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListInitial
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListLoading
import com.veldeno.shared.state.ListState
import com.veldeno.network.ApiClient
import com.veldeno.network.api.PromotionApi

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PromotionsViewModel(client: ApiClient) : ViewModel() {

    /**
     * The client is used only here.
     */
    private val api: PromotionApi = client.createService(PromotionApi::class.java)

    /**
     * The lazy initializer creates the LiveData on first access, holding ListInitial.
     */
    val promotionsState: MutableLiveData<ListState> by lazy {
        MutableLiveData<ListState>().apply { value = ListInitial() }
    }

    val slidesState: MutableLiveData<ListState> by lazy {
        MutableLiveData<ListState>().apply { value = ListInitial() }
    }


    // view types: 0 section title, 1 available or coming soon, 2 active, 3 active off-peak
    fun buildItems(promotionList: PromotionsList): ArrayList<ListItem<out Any>> {
        // Groups are always added as active, then available, then coming soon. For example, active
        // [off-peak p1, p2], no available and coming soon [x] give 5 items: (active_offers, 0),
        // (p1, 3), (p2, 2), (coming_soon_offers, 0), (x, 1).
        val promotions = ArrayList<ListItem<out Any>>()

        val activePromotions = promotionList.active
        // Null and empty groups are both skipped, header included.
        if (!activePromotions.isNullOrEmpty()) {

            promotions.add(ListItem(R.string.active_offers, 0))
            promotions.addAll(activePromotions.map { ListItem(it, if (it.type == Promotion.OFF_PEAK) 3 else 2) })
        }

        val availablePromotions = promotionList.available
        if (!availablePromotions.isNullOrEmpty()) {

            promotions.add(ListItem(R.string.available_offers, 0))
            promotions.addAll(availablePromotions.map { ListItem(it, 1) })
        }

        val comingSoonPromotions = promotionList.comingSoon
        if (!comingSoonPromotions.isNullOrEmpty()) {

            promotions.add(ListItem(R.string.coming_soon_offers, 0))
            promotions.addAll(comingSoonPromotions.map { ListItem(it, 1) })
        }

        return promotions
    }


    /**
     * An empty PromotionsList still ends in ListLoaded with no items, which the fragment shows as
     * noDataView.
     */
    fun loadList() {
        viewModelScope.launch {
            promotionsState.value = ListLoading()

            try {
                // The limit covers the whole await; when it runs out, the
                // TimeoutCancellationException is caught below and becomes ListError.
                withTimeout(5_000) {
                    val promotions = api.getPromotions().await().result
                    // A null result ends in ListError, as a failed request does.
                    if (promotions != null) {
                        val items = buildItems(promotions)
                        promotionsState.value = ListLoaded(items)
                    } else {
                        promotionsState.value = ListError()
                    }
                }
            } catch (e: Exception) {
                promotionsState.value = ListError()
            }
        }
    }

    /**
     * Returns the same LiveData on every call. A null result leaves the state at ListLoading.
     */
    fun loadPromotionSlides(): MutableLiveData<ListState> {
        viewModelScope.launch {
            slidesState.value = ListLoading()

            try {
                withTimeout(5_000) {
                    val slides = api.getPromotionSlides().await().result

                    if (slides != null) {
                        // The slides are passed on as received, without section items.
                        slidesState.value = ListLoaded(slides)
                    }
                }
            } catch (e: Exception) {
                slidesState.value = ListError()
            }
        }
        return slidesState
    }
}
