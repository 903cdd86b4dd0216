package com.veldeno.data.remote.services

import com.google.gson.annotations.SerializedName

/**
 * Result of a mobile number change request; data() is the request id the confirmation sends back.
 */
data class MobileChangeRequest(
    @SerializedName("request_id")
    val requestId: String
) {
    fun data(): String = requestId
}
