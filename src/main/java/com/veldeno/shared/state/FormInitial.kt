/*
 * Starting form state, with no work begun and no result held.
 */
package com.veldeno.shared.state

class FormInitial : FormState()
