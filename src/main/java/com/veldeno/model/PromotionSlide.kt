/*
 * Gson slide model; SerializedName maps the snake_case JSON keys onto camelCase properties,
 * including the promotion id.
 */
package com.veldeno.model

import com.google.gson.annotations.SerializedName

data class PromotionSlide(
    val id: Int,
    @SerializedName("promotion_id")
    val promotionId: Int,
    @SerializedName("display_logic")
    val displayLogic: String,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("action_text")
    val actionText: String
)
