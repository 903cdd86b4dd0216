/*
 * Retrofit service that validates and then redeems coupons. Both calls send the caller's map as
 * form-encoded fields and return a Deferred wrapper, so callers await them inside a coroutine.
 */
package com.veldeno.network.api

import com.veldeno.data.remote.services.ValidateCouponResult
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@JvmSuppressWildcards
interface CouponApi {

    /** formData: code. */
    @FormUrlEncoded
    @POST("v1/coupons/validate")
    fun validateCoupon(@FieldMap formData: HashMap<String, String>): Deferred<ResponseWrapper<ValidateCouponResult>>

    /** formData: identity of the service, promotion_id, code and service_account_id. */
    @FormUrlEncoded
    @POST("v1/coupons/redeem")
    fun redeemCoupon(@FieldMap formData: HashMap<String, String>): Deferred<ResponseWrapper<Any>>
}
