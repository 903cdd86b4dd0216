/*
 * Keeps three string constants on the companion, so callers can use them without creating an
 * instance.
 */
package com.veldeno.model

class PromotionDisplayLogic {
    companion object {
        const val ALL_USERS = "all_users"
        const val HAS_ANY_SERVICE = "has_any_service"
        const val HAS_RELATED_SERVICE = "has_related_service"
    }
}
