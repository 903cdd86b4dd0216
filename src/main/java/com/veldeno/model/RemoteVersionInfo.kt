package com.veldeno.model

import com.google.gson.annotations.SerializedName

/**
 * Info is read from a JSON key literally named "com.veldeno".
 */
data class RemoteVersionInfo(
    @SerializedName("status")
    val status: Int,
    @SerializedName("com.veldeno")
    val info: Info,
    @SerializedName("sirenEnabled")
    val sirenEnabled: Boolean,
    @SerializedName("minimumVersionToPrompt")
    val minimumVersionToPrompt: String,
    @SerializedName("alertType")
    val alertType: String

)
