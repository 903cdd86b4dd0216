package com.veldeno;

import android.content.Context;

import com.eggheadgames.siren.Siren;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.host.Host;
import com.veldeno.model.AccountService;
import com.veldeno.util.PrefStore;

import io.paperdb.Paper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** Runs each test on a fresh host with a freshly seeded API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        // the libraries' per-process singletons start afresh, as in a new process
        ((Map<?, ?>) field(Paper.class, "mBookMap").get(null)).clear();
        field(Siren.class, "instance").set(null, null);
        host = Host.create();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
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
}
