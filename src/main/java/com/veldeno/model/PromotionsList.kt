package com.veldeno.model

import com.google.gson.annotations.SerializedName

/**
 * Object representation of promotions list
 */
data class PromotionsList(
    val active: List<Promotion>,
    val available: List<Promotion>,
    @SerializedName("coming_soon")
    val comingSoon: List<Promotion>
) {
    // Gson may leave these lists null despite their declared types
    val hasActivePromotions: Boolean
        get() = !active.isNullOrEmpty()

    /**
     * isNullOrEmpty treats a missing list and an empty one alike.
     */
    val hasAvailablePromotions: Boolean
        get() = !available.isNullOrEmpty()

    val hasComingPromotions: Boolean
        get() = !comingSoon.isNullOrEmpty()

    /**
     * False only when all three lists are null or empty.
     */
    val hasAny: Boolean
        get() = hasActivePromotions || hasAvailablePromotions || hasComingPromotions
}
