/*
 * Activities extending this class attach a context returned by LocaleUtils.getLocalizedContext, so
 * their resources resolve through that localized context.
 */
package com.veldeno.base

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.veldeno.util.LocaleUtils

@SuppressLint("Registered")
open class BaseAppCompatActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.getLocalizedContext(newBase))
    }
}
