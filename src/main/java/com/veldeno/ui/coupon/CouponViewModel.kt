/*
 * Sends coupon redemption and validation forms through a service built from the given ApiClient
 * and reports progress through a callback instead of an observable state. Both methods follow the
 * same path. They emit loading, launch a coroutine, await the call under a five-second timeout,
 * then map the outcome to a success or an error. An HTTP error carrying a body becomes a
 * ResponseFailure parsed from that body, and any other exception becomes a NetworkFailure. Apart
 * from the service, no state is held between calls.
 */
package com.veldeno.ui.coupon

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldeno.network.ApiClient
import com.veldeno.network.api.CouponApi
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

/**
 * Each call reports FormLoading before the request starts, then exactly one FormSuccess or
 * FormError from viewModelScope on the main thread, unless the view model is cleared first.
 */
class CouponViewModel(client: ApiClient) : ViewModel() {

    /**
     * Created once per view model and shared by redeem and validate.
     */
    private val api: CouponApi = client.createService(CouponApi::class.java)

    fun redeem(formData: HashMap<String, String>, onStateChanged: (FormState) -> Unit) {
        // Called before launch, so the caller sees loading before any network work is scheduled.
        onStateChanged(FormLoading())

        viewModelScope.launch {
            try {
                // After 5000 ms withTimeout throws TimeoutCancellationException, which the catch
                // below receives; only the inner block is cancelled, so ensureActive passes and a
                // timeout is reported as NetworkFailure.
                val data = withTimeout(5000L) {
                    api.redeemCoupon(formData).await()
                }

                onStateChanged(
                    FormSuccess(
                        data.message
                    )
                )
            } catch (e: Exception) {
                // A cleared view model's cancellation is passed on, not reported.
                ensureActive()
                // An HttpException whose response or error body is null falls through to
                // NetworkFailure below.
                if (e is HttpException) {
                    val body = e.response()?.errorBody()
                    if (body != null) {
                        onStateChanged(
                            FormError(
                                ResponseFailure.from(body)
                            )
                        )
                        // Leaves the coroutine so the generic NetworkFailure below is not reported
                        // as a second state.
                        return@launch
                    }
                }
                onStateChanged(FormError(NetworkFailure()))
            }
        }
    }

    /**
     * Same flow as redeem, but a success carries data.result instead of data.message.
     */
    fun validate(formData: HashMap<String, String>, onStateChanged: (FormState) -> Unit) {
        onStateChanged(FormLoading())

        viewModelScope.launch {
            try {
                val data = withTimeout(5000L) {
                    api.validateCoupon(formData).await()
                }

                onStateChanged(
                    FormSuccess(
                        data.result
                    )
                )
            } catch (e: Exception) {
                ensureActive()
                if (e is HttpException) {
                    val body = e.response()?.errorBody()
                    if (body != null) {
                        onStateChanged(
                            FormError(
                                ResponseFailure.from(body)
                            )
                        )
                        return@launch
                    }
                }
                onStateChanged(FormError(NetworkFailure()))
            }
        }
    }
}
