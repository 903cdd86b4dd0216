/*
 * Retrofit service for the promotion catalog. It fetches the whole list with one GET, then one
 * entry's details by type and id placed in the path.
 */
package com.veldeno.network.api

import com.veldeno.model.PromotionCatalog
import com.veldeno.model.PromotionCatalogDetails
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface PromotionCatalogApi {

    @GET("v1/promotions-catalog")
    fun getPromotionCatalog(): Deferred<ResponseWrapper<List<PromotionCatalog>>>

    /** type is "promotion" or "group". */
    @GET("v1/promotions-catalog/{type}/{id}")
    fun getPromotionCatalogDetails(@Path("type") type: String, @Path("id") id: Int): Deferred<ResponseWrapper<PromotionCatalogDetails>>
}
