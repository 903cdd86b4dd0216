/*
 * Wraps a server error's status, code and message as a failure, parsed from a response body with
 * Gson.
 */
package com.veldeno.shared.failure

import com.google.gson.Gson
import okhttp3.ResponseBody

data class ResponseFailure(val error: ResponseError) : Failure() {

    data class ResponseError(
        val status: Int = 0,
        val code: String = "",
        val message: String = ""
    )

    companion object {
        fun from(responseBody: ResponseBody?): ResponseFailure {
            return try {
                // Parses the whole body as this class, so the JSON must nest the fields under an
                // error key.
                Gson().fromJson(responseBody?.string(), ResponseFailure::class.java)
            } catch (e: Exception) {
                ResponseFailure(ResponseError())
            }
        }
    }
}
