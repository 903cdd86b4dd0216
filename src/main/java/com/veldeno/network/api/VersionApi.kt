package com.veldeno.network.api

import com.veldeno.model.RemoteVersionInfo
import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface VersionApi {

    /** The bare version document, not wrapped in a ResponseWrapper. */
    @GET("v1/version")
    fun getVersion(): Deferred<RemoteVersionInfo>
}
