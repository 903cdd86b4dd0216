package com.veldeno.network.api

import com.veldeno.model.ApplicableServiceList
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionSlide
import com.veldeno.model.PromotionsList
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface PromotionApi {

    /** The promotions of all the user's services. */
    @GET("v1/account/promotions")
    fun getPromotions(): Deferred<ResponseWrapper<PromotionsList>>

    @GET("v1/promotion-slides")
    fun getPromotionSlides(): Deferred<ResponseWrapper<List<PromotionSlide>>>

    /** The user's services that can take the promotion (available) or have it (active). */
    @GET("v1/promotions/{id}/applicable-services")
    fun getApplicableServices(@Path("id") promotionId: Int): Deferred<ResponseWrapper<ApplicableServiceList>>

    /** The promotion as it stands on one of the user's services. */
    @GET("v1/account/services/{serviceId}/promotions/{id}")
    fun getPromotion(@Path("id") promotionId: Int, @Path("serviceId") serviceId: Int): Deferred<ResponseWrapper<Promotion>>
}
