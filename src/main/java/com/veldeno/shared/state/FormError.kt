/*
 * Form error state carrying the failure that caused it.
 */
package com.veldeno.shared.state

import com.veldeno.shared.failure.Failure

class FormError(val failure: Failure) : FormState()
