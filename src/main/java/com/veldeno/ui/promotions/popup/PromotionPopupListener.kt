/*
 * Callbacks from the promotions popup, fired when a promotion is chosen or when the close button
 * dismisses it.
 */
package com.veldeno.ui.promotions.popup

import com.veldeno.model.PopupModel

interface PromotionPopupListener
{
    fun onPromotionSelected(popupModel: PopupModel)

    fun onPopupDismissed()
}
