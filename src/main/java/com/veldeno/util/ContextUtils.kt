/*
 * Two context helpers: one converts dp to pixels using the display density, and one checks whether
 * Google Play services report SUCCESS on this device.
 */
package com.veldeno.util

import android.content.Context
import android.util.DisplayMetrics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun Float.dpToPixels(context: Context): Float {
    // The scale is densityDpi divided by 160. For example, 10f at 480 dpi gives 30 pixels.
    return this * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun isPlayServicesAvailable(context: Context): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    val playServicesAvailability = googleApiAvailability
        .isGooglePlayServicesAvailable(context)

    return playServicesAvailability == ConnectionResult.SUCCESS
}
