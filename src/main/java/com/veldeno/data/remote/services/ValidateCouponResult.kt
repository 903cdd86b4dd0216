package com.veldeno.data.remote.services

import com.google.gson.annotations.SerializedName

/**
 * Result of a coupon check: the promotion the coupon pays for.
 */
data class ValidateCouponResult(
    @SerializedName("promotion_id")
    val promotionId: Int
)
