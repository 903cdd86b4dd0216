/*
 * Parses an error response body with Gson into a status, code and message record.
 */
package com.veldeno.model.response

import com.google.gson.Gson
import okhttp3.ResponseBody

data class ErrorResponse(val status: Int, val code: String, val message: String) {

    companion object {
        fun from(responseBody: ResponseBody?): ErrorResponse {
            return try {
                Gson().fromJson(responseBody?.string(), ErrorResponse::class.java)
            } catch (e: Exception) {
                // Any read or parse failure yields status 0 with placeholder text instead of
                // throwing.
                ErrorResponse(0, "UNKNOWN", "UNKNOWN")
            }
        }
    }
}
