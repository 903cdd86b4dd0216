/*
 * Each task runs its call on a new thread with the shared OkHttp client and turns the reply's JSON
 * into a ResponseBase. Any exception on the way gives null instead. A requested progress dialog is
 * shown before the thread starts and dismissed on the main thread just before the listener gets
 * the reply and the request code. The companion keeps the bearer token in PrefStore and rewrites
 * hosts; ApiClient uses both.
 */
package com.veldeno.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.veldeno.R
import com.veldeno.listener.ResponseListener
import com.veldeno.model.ResponseBase
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.TimeUnit

/**
 * One HTTP call to the API. The reply reaches the listener on the main thread as a ResponseBase whose result is the
 * JSON text of the reply's "result" value, or as null when no reply came. GET sends the params as a query, other
 * methods as a form body.
 */
class ApiRequestTask(
    private val context: Context?,
    private val listener: ResponseListener?,
    private val url: String,
    private val params: Map<String, String>,
    private val method: String,
    private val requestCode: Int,
    private val authHeader: String?,
    private val showProgress: Boolean
) {
    /**
     * The context comes from the listener when it is a Context or a Fragment; otherwise it is null
     * and no progress dialog is shown.
     */
    constructor(listener: ResponseListener, url: String, params: Map<String, String>, method: String, requestCode: Int, authHeader: String?, showProgress: Boolean) :
            this(contextOf(listener), listener, url, params, method, requestCode, authHeader, showProgress)

    /** The first flag is not used by this client; the second shows the progress dialog. */
    constructor(listener: ResponseListener, url: String, params: Map<String, String>, method: String, requestCode: Int, authHeader: String?, cancelable: Boolean, showProgress: Boolean) :
            this(listener, url, params, method, requestCode, authHeader, showProgress)

    /**
     * The empty authHeader sends no Authorization header, since execute skips null or empty
     * values.
     */
    constructor(listener: ResponseListener, url: String, params: Map<String, String>, requestCode: Int, showProgress: Boolean) :
            this(listener, url, params, "POST", requestCode, "", showProgress)

    /**
     * Request code 0 suits callers that don't tell replies apart.
     */
    constructor(listener: ResponseListener, url: String, params: Map<String, String>, showProgress: Boolean) :
            this(listener, url, params, "POST", 0, "", showProgress)

    fun startRequest() {
        if (showProgress && context != null) {
            AppUtils.showProgressDialog(context, context.getString(R.string.api_loader_msg))
        }
        // execute blocks on the network, so it runs off the main thread; the Handler brings the
        // result back to the main looper.
        Thread {
            // Network, URL and JSON failures all end here as a null reply.
            val reply = try { execute() } catch (e: Exception) { e.printStackTrace(); null }
            Handler(Looper.getMainLooper()).post {
                if (showProgress) AppUtils.dismissProgressDialog()
                listener?.onApiResponse(reply, requestCode)
            }
        }.start()
    }

    private fun execute(): ResponseBase {
        val builder = Request.Builder()
        // Compared ignoring case, so "get" also sends the params as a query.
        if (method.equals("GET", true)) {
            // HttpUrl.get throws on a malformed URL, which gives a null reply.
            val httpUrl = HttpUrl.get(resolveUrl(url)).newBuilder()
            params.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
            builder.url(httpUrl.build()).get()
        } else {
            val body = FormBody.Builder()
            // Every other method, DELETE included, gets a form body, even an empty one when there
            // are no params.
            params.forEach { (k, v) -> body.add(k, v) }
            // Uppercased, so "post" is sent as "POST".
            builder.url(resolveUrl(url)).method(method.uppercase(), body.build())
        }
        if (!authHeader.isNullOrEmpty()) builder.header("Authorization", authHeader)
        // use closes the response whether the block returns or throws.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            val base = ResponseBase()
            // The HTTP code stands unless the JSON carries its own status.
            base.status = response.code()
            // A blank body, a JSON array or a bare value all give an empty object, so only the
            // HTTP status is filled in; malformed JSON throws and gives a null reply.
            val json = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue() as? JSONObject ?: JSONObject()
            // For example, HTTP 200 with {"status":401} gives 401; a non-numeric status falls back
            // to the HTTP code.
            if (json.has("status")) base.status = json.optInt("status", response.code())
            // A missing key leaves code null, because the fallback is null.
            base.code = json.optString("code", null)
            base.message = json.optString("message", null)
            // Kept as JSON text, so {"result":{"id":3}} gives the string {"id":3}; a JSON null
            // leaves result unset.
            if (json.has("result") && !json.isNull("result")) base.result = json.get("result").toString()
            json.optJSONObject("error")?.let {
                val error = ResponseBase.Error()
                // Null when the error has no status key; unlike the top-level status, there is no
                // fallback to the HTTP code.
                error.status = if (it.has("status")) it.optInt("status") else null
                error.code = it.optString("code", null)
                error.message = it.optString("message", null)
                // Keeps the whole error object, for fields not copied above.
                error.rawPayload = it
                base.error = error
            }
            return base
        }
    }

    companion object {
        private const val TOKEN_KEY = "AUTH_TOKEN_KEY"
        /**
         * Shared by every task in the process, so all calls use one connection pool.
         */
        private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        /**
         * An Activity listener is its own context; a Fragment gives its activity, which is null
         * while it is detached.
         */
        private fun contextOf(listener: ResponseListener): Context? =
            listener as? Context ?: (listener as? Fragment)?.activity

        /** The bearer header of the signed-up user, or "" before sign-up. */
        @JvmStatic
        fun getBearerToken(context: Context): String {
            val token = PrefStore.getLttString(context, TOKEN_KEY)
            // For example, a stored token abc gives "Bearer abc"; ApiClient leaves the header out
            // when this is "".
            return if (token.isEmpty()) "" else "Bearer $token"
        }

        /**
         * Stores the bare token; getBearerToken adds the Bearer prefix when reading it.
         */
        @JvmStatic
        fun saveToken(context: Context, token: String) = PrefStore.putLttString(context, TOKEN_KEY, token)

        /** Points every API host at the base the system property "veldeno.api" names; unset, the URL stands. */
        @JvmStatic
        fun resolveUrl(url: String): String {
            val base = System.getProperty("veldeno.api") ?: return url
            return url.replaceFirst(Regex("^https?://[^/]+"), base.trimEnd('/'))
        }
    }
}
