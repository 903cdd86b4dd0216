/*
 * Call-to-action kinds that PopupModel maps its type strings onto.
 */
package com.veldeno.model

enum class CallToActionTypes {
    PUBLISH_PROMOTION, UNKNOWN
}
