/*
 * Gson model of a promotion catalog: the top-level record holds either grouped promotions or a
 * flat product list, and both reuse the Product type. Each Product carries purchasable packages,
 * and Package derives its display unit and unlimited flag from its raw fields. Nullable fields may
 * be absent from the JSON.
 */
package com.veldeno.model

import com.google.gson.annotations.SerializedName
import com.veldeno.R

data class PromotionCatalogDetails(
    val id: Int,
    val name: String?,
    val title: String?,
    val description: String,
    @SerializedName("image_url")
    val imageUrl: String,
    val type: String,
    val promotions: List<Promotion>?,
    val products: List<Promotion.Product>?
) {
    /**
     * Groups products under one title and description.
     */
    data class Promotion(
        val title: String,
        val description: String,
        val products: List<Product>
    ) {
        data class Product(val code: String, val title: String, val packages: List<Package>) {
            /**
             * Availability and OffPeak are fully qualified because the nested Promotion shadows
             * com.veldeno.model.Promotion.
             */
            data class Package(
                @SerializedName("promotion_id")
                val promotionId: Int,
                val title: String,
                val logo: String,
                val availability: com.veldeno.model.Promotion.Availability,
                val validity: Int,
                val type: String,
                val value: Int,
                val cost: Int,
                @SerializedName("offpeak")
                val offPeak: com.veldeno.model.Promotion.OffPeak?
            ) {
                /**
                 * Returns R.string.lyd only when type equals Promotion.BALANCE; any other type,
                 * unknown ones included, falls back to R.string.gb.
                 */
                val typeUnitResource: Int
                    get() = if (type == com.veldeno.model.Promotion.BALANCE) R.string.lyd else R.string.gb

                /**
                 * A value of -1 marks the package as unlimited, so -1 gives true and 0 gives
                 * false.
                 */
                val isUnlimited: Boolean
                    get() = value == -1
            }
        }
    }
}
