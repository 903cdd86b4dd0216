package com.veldeno;

import android.content.Context;

import com.veldeno.host.Host;
import com.veldeno.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test on a fresh host with a freshly seeded API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = Host.create();
    }

    @After
    public void stopHost() {
        host.stop();
        ContextFunctionsKt.stopKoin();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A signed-up user of the seed data, at the given sign-up step. */
    protected static void signedIn(String mobile, String flowStep) {
        PrefStore.putLttString(app(), "AUTH_TOKEN_KEY", "token-" + mobile);
        PrefStore.putLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY", mobile);
        PrefStore.putLttString(app(), "PASSCODE_KEY", "1234");
        PrefStore.putFlowSignupString(app(), "SIGNUP_FLOW_KEY", flowStep);
    }
}
