/*
 * Callback through which the view model reports each claim FormState.
 */
package com.veldeno.ui.promotions.details.applicable

import com.veldeno.shared.state.FormState

interface FormStateListener {

    fun onFormStateChanged(state: FormState)

}
