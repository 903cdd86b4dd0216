package com.veldeno.network.api

import com.veldeno.data.remote.services.MobileChangeRequest
import com.veldeno.model.AssociatedDevice
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Calls about one account service. Form data carries the service's identity params (username or
 * number, password, pin or lte_pin); serviceId is the id the server gave when the service was added.
 */
@JvmSuppressWildcards
interface ServicesApi {

    /** Devices using a service that is not added yet; formData names it by login and service_type. */
    @FormUrlEncoded
    @POST("v1/account/associated-devices")
    fun getDevices(@FieldMap formData: Map<String, String>): Deferred<ResponseWrapper<List<AssociatedDevice>>>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "v1/account/associated-devices/{id}", hasBody = true)
    fun deleteDevice(@Path("id") deviceId: Int, @FieldMap formData: HashMap<String, String>): Deferred<ResponseWrapper<Any>>

    /** Sends a code to the new mobile_number; the result holds the request id. */
    @FormUrlEncoded
    @POST("v1/account/services/{id}/mobile-change")
    fun requestMobileChange(@Path("id") serviceId: String, @FieldMap params: HashMap<String, String>): Deferred<ResponseWrapper<MobileChangeRequest>>

    /** params: identity, mobile_number, request_id, verification_code. */
    @FormUrlEncoded
    @POST("v1/account/services/{id}/mobile-change/confirm")
    fun confirmServiceMobileNumber(@Path("id") serviceId: String, @FieldMap params: HashMap<String, String>): Deferred<ResponseWrapper<Any>>

    /** formData: identity and promotion_id. */
    @FormUrlEncoded
    @POST("v1/account/services/{id}/claim-promotion")
    fun claimPromotion(@Path("id") id: String, @FieldMap formData: HashMap<String, String>): Deferred<ResponseWrapper<Any>>

    /** params: identity and voucher. */
    @FormUrlEncoded
    @POST("v1/account/services/{id}/topup")
    fun topUp(@Path("id") serviceId: String, @FieldMap params: HashMap<String, String>): Deferred<ResponseWrapper<Any>>

    /** A damaged voucher: identity, serial_number and voucher with 'x' for unreadable digits. */
    @FormUrlEncoded
    @POST("v1/account/services/{id}/topup-dvc")
    fun topUpDevice(@Path("id") serviceId: String, @FieldMap params: HashMap<String, String>): Deferred<ResponseWrapper<Any>>
}
