/*
 * Abstract base for failures, extended by the network and response failure types.
 */
package com.veldeno.shared.failure

abstract class Failure
