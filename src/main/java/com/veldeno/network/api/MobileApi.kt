package com.veldeno.network.api

import com.veldeno.data.remote.services.MobileChangeRequest
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Changing the mobile number of the app user's profile.
 */
@JvmSuppressWildcards
interface MobileApi {

    /** Sends a code to the new number; the result holds the request id. */
    @FormUrlEncoded
    @POST("v1/account/mobile-change")
    fun requestMobileChange(@Field("mobile_number") mobileNumber: String): Deferred<ResponseWrapper<MobileChangeRequest>>

    /** params: request_id, once v1/mobile/confirm accepted the code sent to the new number. */
    @FormUrlEncoded
    @POST("v1/account/mobile-change/confirm")
    fun updateProfilePhoneNumber(@FieldMap params: HashMap<String, String>): Deferred<ResponseWrapper<Any>>
}
