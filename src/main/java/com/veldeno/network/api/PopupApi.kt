/*
 * Retrofit service that fetches the popup list with one GET and returns a Deferred wrapper to
 * await.
 */
package com.veldeno.network.api

import com.veldeno.model.PopupModel
import com.veldeno.model.response.ResponseWrapper
import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface PopupApi {

    @GET("v1/popups")
    fun getPopups(): Deferred<ResponseWrapper<List<PopupModel>>>
}
