package com.veldeno.services;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldeno.AppTest;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of adding, updating and removing services share. */
abstract class ServiceTest extends AppTest {

    static final String USER = "0910000001";

    /** The dashboard of the signed-in seed user, with nothing stored yet. */
    void dashboard() {
        signedIn(USER, "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
    }

    /** Lets the dashboard's loader run out, as a user waits for it (it closes after 7 s at most). */
    void waitForLoader() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        host.settle();
    }

    void assertOnScreen(String text) {
        assertTrue("'" + text + "' not on\n" + host.screen(), host.screen().contains(text));
    }

    static AccountService stored(String id) {
        return new AccountServiceDao().findById(id);
    }

    /** The server's link of this user to the service with this login, or null. */
    JsonObject link(String mobile, String login) {
        for (JsonElement e : host.server.services(mobile)) {
            if (e.getAsJsonObject().get("login").getAsString().equals(login)) return e.getAsJsonObject();
        }
        return null;
    }
}
