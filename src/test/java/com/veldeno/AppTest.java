package com.veldeno;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.cache.DatabaseHelper;
import com.veldeno.cache.DatabaseManager;
import com.veldeno.host.Host;
import com.veldeno.model.AccountService;
import com.veldeno.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Runs each test on a fresh host with a freshly seeded API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = Host.create();
        // The database holder and the local broadcast manager are process-wide: this test's app gets its own.
        clear(DatabaseManager.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        DatabaseManager.init(new DatabaseHelper(app()));
    }

    private static void clear(Class<?> holder, String field) throws Exception {
        Field f = holder.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopHost() {
        host.stop();
        ContextFunctionsKt.stopKoin();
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
        new LTTApplication().refreshAccountService(id, password, pin, false, false);
        host.settle();
    }

    /** A signed-up user of the seed data, at the given sign-up step. */
    protected static void signedIn(String mobile, String flowStep) {
        PrefStore.putLttString(app(), "AUTH_TOKEN_KEY", "token-" + mobile);
        PrefStore.putLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY", mobile);
        PrefStore.putLttString(app(), "PASSCODE_KEY", "1234");
        PrefStore.putFlowSignupString(app(), "SIGNUP_FLOW_KEY", flowStep);
    }
}
