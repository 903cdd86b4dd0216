/*
 * Holds one catalog entry parsed from JSON; isGroup is true only when type exactly equals the
 * group constant shared with Promotion.
 */
package com.veldeno.model

import com.google.gson.annotations.SerializedName

data class PromotionCatalog(
    val id: Int,
    val name: String,
    val description: String,
    @SerializedName("image_url")
    val imageUrl: String,
    val type: String,
    val link: String
) {
    val isGroup: Boolean
        get() = type == Promotion.GROUP
}
