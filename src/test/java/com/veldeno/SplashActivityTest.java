/*
 * Tests for what the start-up screen decides from the server's status reply. A fresh install
 * stores config and goes to Welcome. Maintenance shows the server's message and exits. An expired
 * session wipes the sign-in. A failed or missing reply goes on to the saved flow step. The last
 * test checks that an error reply with a raw JSON payload survives Java serialization. Exits are
 * caught by installing `ExitTrap` as the security manager and restoring the previous one
 * afterwards.
 */
package com.veldeno;

import com.sun.net.httpserver.HttpServer;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.PrefStore;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start-up gate. */
public class SplashActivityTest extends AppTest {

    @Test
    public void freshInstallStoresConfigsAndShowsWelcome() {
        host.launch();
        assertEquals("WelcomeActivity", host.activity().getClass().getSimpleName());
        // The status reply's config is stored on first launch: SMS enabled as the string "true",
        // and a voucher length of 13.
        assertEquals("true", PrefStore.getLttString(app(), "sms_is_enable"));
        assertEquals(13, PrefStore.getLttPreferences(app()).getInt("PREF_DVC_VOUCHER_LENGTH", 0));
    }

    @Test
    public void maintenanceShowsTheServerMessageAndExitsOnOk() {
        host.server.setMaintenance("Back at noon");
        host.launch();
        assertTrue(host.screen(), host.screen().contains("Back at noon"));
        // The app's exit on OK surfaces as `ExitTrap.Exit`. Reaching the AssertionError means the
        // click returned without exiting. The finally block puts back the previous manager so
        // later tests can exit normally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            host.click("OK");
            throw new AssertionError("the app did not exit");
        } catch (ExitTrap.Exit expected) {
            assertEquals(0, expected.status);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void expiredSessionResetsTheAppAndReturnsToWelcome() {
        // Two OK dialogs are dismissed. After that the app must be back on Welcome with the auth
        // token and the flow step both emptied.
        signedIn("0999999999", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
        host.click("OK");
        host.click("OK");
        assertEquals("WelcomeActivity", host.activity().getClass().getSimpleName());
        assertEquals("", PrefStore.getLttString(app(), "AUTH_TOKEN_KEY"));
        assertEquals("", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
    }

    @Test
    public void aGatewayErrorOnTheStatusGoesOnAsWithoutAReply() throws Exception {
        // A gateway before the server answers the status call with a bare 502; later calls reach the server.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            // The base URL is switched to the real fake server before answering, so only this
            // first call gets the 502 and every later call reaches the server.
            System.setProperty("veldeno.api", host.server.baseUrl());
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        // Port 0 lets the system pick a free loopback port; the chosen port is then read back for
        // the URL.
        System.setProperty("veldeno.api", "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            host.launch();
        } finally {
            // Stopping in finally frees the port even if the launch throws.
            gateway.stop(0);
        }
        assertEquals("WelcomeActivity", host.activity().getClass().getSimpleName());
    }

    @Test
    public void noReplyGoesOnToTheSavedStep() {
        // With no server reply, the launch falls back to the saved flow value. The signup value
        // opens the passcode screen.
        host.server.stop();
        PrefStore.putFlowSignupString(app(), "SIGNUP_FLOW_KEY", "SIGNUP_FLOW_SIGNUP_VALUE");
        host.launch();
        assertEquals("ChoosePassCodeActivity", host.activity().getClass().getSimpleName());
    }

    @Test
    public void anErrorReplyCanBeHandedOnAsSerializable() throws Exception {
        ResponseBase reply = new ResponseBase();
        ResponseBase.Error error = new ResponseBase.Error();
        error.setMessage("Session expired");
        error.setRawPayload(new JSONObject("{\"status\":401}"));
        reply.setError(error);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(reply);
        // Writes the reply to bytes and reads it back, then checks that the error message came
        // through the round trip.
        ResponseBase back = (ResponseBase) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Session expired", back.getError().getMessage());
    }
}
