/*
 * An OkHttp interceptor that sets every outgoing request's User-Agent to one fixed string. The
 * string is either passed in directly or assembled once by the secondary constructor from app
 * details and device build information.
 */
package com.veldeno.util

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * A simple interceptor that sets custom User-Agent to all requests.
 */
class UserAgentInterceptor
constructor(private val userAgent: String) : Interceptor {
    // Formatted with Locale.US so digits stay ASCII. The device language is read once here, so a
    // later locale change is not reflected.
    constructor(
        appName: String,
        appVersionCode: String,
        packageName: String,
        versionName: String
    ) : this(
        java.lang.String.format(
            Locale.US,
            "%s/%s (%s; build:%s; android %s; %s; %s)",
            appName,
            appVersionCode,
            packageName,
            versionName,
            Build.VERSION.RELEASE,
            Build.DEVICE,
            Locale.getDefault().language
        )
    )

    // header() replaces any existing User-Agent value, whereas addHeader would append a second
    // one.
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
    }
}
