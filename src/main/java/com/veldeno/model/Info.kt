/*
 * Gson-mapped version gate: a minimum version name plus enable and force flags.
 */
package com.veldeno.model

import com.google.gson.annotations.SerializedName

data class Info(
    @SerializedName("minVersionName")
    val minVersionName: String,
    @SerializedName("enable")
    val enable: Boolean,
    @SerializedName("force")
    val force: Boolean
)
