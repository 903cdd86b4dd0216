/*
 * Fetches one page, in the current language, for the id in the launching intent. A 200 reply fills
 * the title and renders the content as HTML. Any other outcome puts a message in the content view
 * instead.
 */
package com.veldeno;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.veldeno.listener.ResponseListener;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.LocaleUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one content page fetched from the server: the extra "id" is "7" for the privacy policy and "8" for the
 * terms of use.
 */
public class PrivacyPolicyActivity extends BaseActivity implements ResponseListener {

    private TextView titleView;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        titleView = findViewById(R.id.tvTitle);
        contentView = findViewById(R.id.tvContent);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        String pageId = getIntent().getStringExtra("id");
        // Request code 0 and an empty string where signed-in screens pass the bearer token.
        new ApiRequestTask(this, "https://api.telecom-app.example/v1/pages/" + pageId + "?language=" + LocaleUtils.getLanguageIndex(this),
                new HashMap<>(), "GET", 0, "", true).startRequest();
    }

    @Override
    public void onApiResponse(ResponseBase response, int requestCode) {
        // A null response means no reply arrived and gets the generic connection text; a non-200
        // reply shows the server's own error message.
        if (response == null || response.getStatus() != 200) {
            contentView.setText(response == null ? AppUtils.getStringSafe(this, R.string.internet_error) : response.getError().getMessage());
            return;
        }
        try {
            JSONObject page = new JSONObject(response.getResult());
            titleView.setText(page.getString("title"));
            // COMPACT mode separates block elements with single line breaks.
            contentView.setText(Html.fromHtml(page.getString("content"), Html.FROM_HTML_MODE_COMPACT));
        } catch (JSONException e) {
            // If the reply cannot be parsed, the views keep whatever text they already had.
            e.printStackTrace();
        }
    }
}
