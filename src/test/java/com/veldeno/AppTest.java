package com.veldeno;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eggheadgames.siren.Siren;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.cache.DatabaseHelper;
import com.veldeno.cache.DatabaseManager;
import com.veldeno.host.Host;
import com.veldeno.model.AccountService;
import com.veldeno.util.AppUtils;
import com.veldeno.util.PrefStore;

import io.paperdb.Paper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Runs each test on a fresh host with a freshly seeded API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        freshProcess();
        host = Host.create();
    }

    @After
    public void stopHost() {
        host.stop();
        ContextFunctionsKt.stopKoin();
    }

    /**
     * The app keeps its database, Paper books, local broadcast receivers, progress dialog and update checker in statics, which outlive
     * a test on the host: they start again on this test's application, as in a new process.
     */
    private static void freshProcess() throws Exception {
        staticField(DatabaseManager.class, "instance").set(null, null);
        DatabaseManager.init(new DatabaseHelper(app()));
        DatabaseManager.getInstance().openDatabase();
        ((Map<?, ?>) staticField(Paper.class, "mBookMap").get(null)).clear();
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        LocalBroadcastManager.getInstance(app());
        AppUtils.progressDialog = null;
        staticField(Siren.class, "instance").set(null, null);
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A service of the seed data stored as the add-service screen stores it, then refreshed from the server (the
     * user must be signed in).
     */
    protected void storeService(String id, String login, String type, String password, String pin) {
        AccountService service = new AccountService();
        service.setId(id);
        service.setUsername(login);
        service.setService_type(type);
        service.setServicePassword(password);
        service.setService_pin(pin);
        service.setIsServiceEnable("true");
        service.setIsValidLogin("true");
        new AccountServiceDao().save(service);
        new LTTApplication().refreshAccountService(id, password, pin, true, false);
        host.settle();
    }

    /** A signed-up user of the seed data, at the given sign-up step. */
    protected static void signedIn(String mobile, String flowStep) {
        PrefStore.putLttString(app(), "AUTH_TOKEN_KEY", "token-" + mobile);
        PrefStore.putLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY", mobile);
        PrefStore.putLttString(app(), "PASSCODE_KEY", "1234");
        PrefStore.putFlowSignupString(app(), "SIGNUP_FLOW_KEY", flowStep);
    }

    /** A device with an enrolled finger, and the app's fingerprint setting on. */
    protected static void fingerprintOn() {
        Host.enrolFingerprint();
        PrefStore.putLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE");
    }

    /** The screen in the main container, on top of the dashboard. */
    protected Fragment screen() {
        return ((AppCompatActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A view of that screen (the dashboard beneath it has views of the same ids). */
    protected View find(String id) {
        return screen().requireView().findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    protected String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * A list whose rows each hold an inner list (the inner one has this id): its rows are bound again, as when they
     * scroll back into view, and each inner list still has its one divider.
     */
    protected void assertOneDividerEachAfterRebind(RecyclerView outer, int inner) {
        outer.getAdapter().notifyDataSetChanged();
        host.settle();
        List<Integer> dividers = new ArrayList<>();
        for (int i = 0; i < outer.getChildCount(); i++) {
            dividers.add(((RecyclerView) outer.getChildAt(i).findViewById(inner)).getItemDecorationCount());
        }
        assertFalse("no rows", dividers.isEmpty());
        assertEquals(Collections.nCopies(dividers.size(), 1), dividers);
    }

    /** Posts a form to the API server stand-in as that user's app does; the server's reply. */
    protected String post(String mobile, String path, String form) throws Exception {
        HttpURLConnection c = call(mobile, path, "POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected void delete(String mobile, String path) throws Exception {
        assertEquals(200, call(mobile, path, "DELETE").getResponseCode());
    }

    private HttpURLConnection call(String mobile, String path, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer token-" + mobile);
        return c;
    }
}
