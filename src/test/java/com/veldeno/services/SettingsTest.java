package com.veldeno.services;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.veldeno.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What the tests of a service's settings share. */
abstract class SettingsTest extends ServiceTest {

    /** The settings of the seed user's ADSL service (monthly package, auto-recharge on, SMS account 610001). */
    void adslSettings() {
        dashboard();
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.click("Home ADSL").click("ivNotification");
    }

    /** The settings of the seed user's 4G service (PIN 7890, SMS account 640001). */
    void lteSettings() {
        dashboard();
        storeService("2", "0941234001", "10", "", "7890");
        host.click("My 4G").click("ivNotification");
    }

    void passcode() {
        host.type("dialogPasscodeEt", "1234").click("OK");
    }

    /** The password pop-up of the settings, then one of its entries ("Change" or "Reset"). */
    void passwordMenu(String entry) {
        host.click("imgPopupPass").click(entry);
    }

    /** The screen on top of the main activity's fragment container. */
    String topScreen() {
        Fragment top = ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return top == null ? null : top.getClass().getSimpleName();
    }

    /** The text of the SMS the app opened the composer with, to the operator's SMS number. */
    String composedSms() {
        Intent sms = host.nextOutside();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("1415", sms.getStringExtra("address"));
        return sms.getStringExtra(Intent.EXTRA_TEXT);
    }

    void assertNoSms() {
        assertNull(host.nextOutside());
    }

    JsonObject subscriber(String login) {
        return host.server.subscriber(login);
    }

    /** Another user adds the service on their own phone, as the add-service screen does. */
    void addedOnAnotherPhone(String mobile, String login, String type, String password, String pin) throws Exception {
        FormBody body = new FormBody.Builder().add("username", login).add("password", password).add("pin", pin)
                .add("service_type", type).add("friendly_name", "").build();
        Request request = new Request.Builder().url(host.server.baseUrl() + "/v1/account/services?language=1")
                .header("Authorization", "Bearer token-" + mobile).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }
}
