/*
 * Bundles a response's status, typed result, optional message and error details.
 */
package com.veldeno.model.response

data class ResponseWrapper<T> (
    var status: Int,
    var result: T ,
    val message:String?,
    val error: ErrorResponse

)
