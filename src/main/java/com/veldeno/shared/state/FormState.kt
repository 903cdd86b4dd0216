/*
 * Abstract base for the initial, loading, success and error form states.
 */
package com.veldeno.shared.state

abstract class FormState
