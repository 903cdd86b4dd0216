/*
 * Form state while work is in progress, carrying no data.
 */
package com.veldeno.shared.state

class FormLoading : FormState()
