package com.veldeno.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AssociatedDevice {
    @SerializedName("id")
    @Expose
    private var id = 0

    @SerializedName("mobile_number")
    @Expose
    var mobileNumber: String? = null

    fun getId(): Int {
        return id
    }

    // Accepts a boxed value but requires it to be non-null
    fun setId(id: Int?) {
        // A null argument throws NullPointerException before assignment, so id keeps its previous
        // value.
        this.id = id!!
    }
}
