/*
 * Shows the activity_temp_language layout under the localized context from BaseActivity and does
 * nothing else.
 */
package com.veldeno;

import android.os.Bundle;

public class TempLanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_language);
    }
}
