/*
 * Successful form state holding a result typed per instance, since FormState is not generic.
 */
package com.veldeno.shared.state

class FormSuccess<T>(val result: T) : FormState()
