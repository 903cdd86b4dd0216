package com.veldeno.network

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.UserAgentInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of com.veldeno.network.api. Calls return Deferred values and
 * replies are read with Gson. The Authorization header is read for every request, so a token
 * stored after sign-up is used at once; it is left out while there is none.
 */
class ApiClient(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiRequestTask.resolveUrl("https://api.telecom-app.example/"))
        .client(
            OkHttpClient.Builder()
                .addInterceptor(userAgent())
                .addInterceptor(Interceptor { chain ->
                    val auth = ApiRequestTask.getBearerToken(appContext)
                    val request = chain.request()
                    chain.proceed(
                        if (auth.isEmpty()) request
                        else request.newBuilder().header("Authorization", auth).build()
                    )
                })
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build()

    fun <T> createService(service: Class<T>): T = retrofit.create(service)

    /** App name, version code, package and version name of this build. */
    private fun userAgent(): UserAgentInterceptor {
        val packageManager = appContext.packageManager
        val info = try {
            packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: Exception) {
            null
        }
        return UserAgentInterceptor(
            appContext.applicationInfo.loadLabel(packageManager).toString(),
            (info?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L).toString(),
            appContext.packageName,
            info?.versionName ?: ""
        )
    }
}
