/*
 * Wraps every subclass's base context in the one returned by LocaleUtils.getLocalizedContext
 * before attaching it, so each screen extending this class starts with that context.
 */
package com.veldeno;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.veldeno.util.LocaleUtils;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.getLocalizedContext(newBase));
        Log.d("", "attachBaseContext");
    }
}
