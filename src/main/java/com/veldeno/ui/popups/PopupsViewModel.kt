/*
 * Loads popups from the network with a five-second limit and reports progress through one shared
 * LiveData, which goes from DataInitial to DataLoading and then to DataLoaded or DataError. Fresh
 * popups are merged with the stored copies so that each keeps its last display day, and the merged
 * list is saved. The list is then filtered by display logic, the user's accounts and a per-popup
 * day threshold. The call order is getDisplayablePopups, then mergeWithStored, then
 * filterDisplayable.
 */
package com.veldeno.ui.popups

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.cache.AccountServiceDao
import com.veldeno.model.PopupModel
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionDisplayLogic
import com.veldeno.model.PromotionsList
import com.veldeno.network.ApiClient
import com.veldeno.network.api.PopupApi
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataInitial
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import io.paperdb.Paper
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.JulianFields

class PopupsViewModel(
        client: ApiClient,
        private val context: Context,
        private val accountServiceHandler: AccountServiceDao
) : ViewModel() {

    private val popupApi: PopupApi = client.createService(PopupApi::class.java)
    /**
     * Lazy holder that starts at DataInitial; both getters return this same instance, so an
     * observer attached through either one sees every posted state.
     */
    private val popupsState: MutableLiveData<DataState<List<PopupModel>>> by lazy {
        MutableLiveData<DataState<List<PopupModel>>>().apply {
            value = DataInitial<List<PopupModel>>()
        }
    }

    /**
     * Each call starts a new fetch and returns the LiveData at once, before any result arrives.
     */
    fun getDisplayablePopups(): MutableLiveData<DataState<List<PopupModel>>> {
        viewModelScope.launch {
            getDisplayState().postValue(DataLoading())

            try {
                // Five seconds in milliseconds; on expiry withTimeout throws
                // TimeoutCancellationException, an Exception subclass, so the catch below turns it
                // into DataError.
                val networkTimeout: Long = 5000

                withTimeout(networkTimeout) {
                    val response = popupApi.getPopups().await()

                    // A null result posts nothing more, so the state stays at DataLoading.
                    response.result?.let { mergeWithStored(it) }
                }
            } catch (ex: Exception) {
                getDisplayState().postValue(DataError())
            }
        }

        return getDisplayState()
    }

    fun getDisplayState(): MutableLiveData<DataState<List<PopupModel>>> = popupsState


    private fun filterDisplayable(popups: List<PopupModel>) {
        val displayablePopups = ArrayList<PopupModel>()
        // Julian day number, one integer per calendar day, so the comparisons below count whole
        // days.
        val todayInJulian = JulianFields.JULIAN_DAY.getFrom(LocalDateTime.now())

        val accountServices = accountServiceHandler.getAll()
        val accountPromotions = ArrayList<Promotion>()

        for (service in accountServices) {
            // Each account's promotions are read from its own Paper book, named by username;
            // accounts with nothing stored are skipped.
            val promotions = Paper.book(service.username).read<PromotionsList>("PROMOTIONS_DOCUMENT_KEY") ?: continue

            accountPromotions.run {
                addAll(promotions.active)
                addAll(promotions.available)
                addAll(promotions.comingSoon)
            }
        }

        for (popup in popups) {
            // Any display logic other than ALL_USERS requires at least one account.
            if (popup.displayLogic != PromotionDisplayLogic.ALL_USERS && accountServices.isEmpty()) continue
            if (popup.displayLogic == PromotionDisplayLogic.HAS_RELATED_SERVICE) {
                // The popup's relatedId must match a promotion from any account, whether active,
                // available or coming soon.
                if (accountPromotions.find { it.id == popup.relatedId } == null) continue
            }

            // Example: last shown on day 100 with a threshold of 7, the popup is shown again from
            // day 107 onward.
            val validForDisplay = todayInJulian >= popup.lastDisplayDayInJulian + popup.getDisplayThresholdInDays()

            if (validForDisplay) {
                // Mutates the popup object itself, so the write below stores the new day.
                popup.lastDisplayDayInJulian = todayInJulian
                displayablePopups.add(popup)
            }
        }

        // When nothing qualifies, nothing is saved or posted and the state stays at DataLoading.
        if (displayablePopups.isNotEmpty()) {
            // Saves the whole list, not just the shown popups, so hidden popups keep their earlier
            // display days.
            Paper.book().write("POPUPS_DOCUMENT_KEY", popups)

            getDisplayState().postValue(DataLoaded(displayablePopups))
        }
    }


    private fun mergeWithStored(networkPopups: List<PopupModel>) {
        val storage = Paper.book()

        // A missing key gives an empty list, which leaves every network popup with no carried-over
        // day.
        val storedPopups = storage.read<ArrayList<PopupModel>>("POPUPS_DOCUMENT_KEY") ?: arrayListOf()
        // Removes stored popups the server no longer returns.
        storedPopups.removeAll { storedPopup ->
            val matchingPopup = networkPopups.find { it.id == storedPopup.id }
            matchingPopup == null
        }

        val popupsToDisplay = mutableListOf<PopupModel>()

        for (networkPopup in networkPopups) {
            val matchingStoredPopup = storedPopups.find { it.id == networkPopup.id }
            matchingStoredPopup?.let {
                // Carries the stored display day over, so a fresh download does not reset the
                // popup's threshold.
                networkPopup.lastDisplayDayInJulian = it.lastDisplayDayInJulian
            }

            popupsToDisplay.add(networkPopup)
        }

        // Saved before filtering; filterDisplayable writes again only if it shows something.
        storage.write("POPUPS_DOCUMENT_KEY", popupsToDisplay)
        filterDisplayable(popupsToDisplay)
    }
}
