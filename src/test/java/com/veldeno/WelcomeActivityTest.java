/*
 * Tests for the welcome screen's language spinner, the privacy policy and terms pages, and the
 * no-connection messages. Picking Arabic asks for confirmation. Yes exits the app, caught through
 * `ExitTrap`, and the relaunch comes up in Arabic. No keeps English and asks again the next time.
 * The default locale is saved before each test and restored after it.
 */
package com.veldeno;

import android.widget.Spinner;

import com.veldeno.util.LocaleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The language chosen on the welcome screen, and the privacy policy and terms pages. */
public class WelcomeActivityTest extends AppTest {

    private Locale locale;

    @Before
    public void keepLocale() {
        // Saved before each test so `restoreLocale` can undo any locale the app sets.
        locale = Locale.getDefault();
    }

    /** The app sets the process's default locale; the next test starts in the host's own. */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void arabicRestartsTheAppInArabic() {
        host.launch().select("spinnerLanguage", "العربية");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nChange Language\n"));
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            host.click("Yes");
            throw new AssertionError("the app did not exit");
        } catch (ExitTrap.Exit expected) {
            assertEquals(0, expected.status);
        } finally {
            System.setSecurityManager(previous);
        }
        // After the trapped exit, `settle` lets the relaunch finish. The stack is then only
        // WelcomeActivity with no dialog, and the stored language index is "0", the Arabic one.
        host.settle();
        assertEquals("[WelcomeActivity]", host.stack().toString());
        assertNull(host.dialog());
        assertEquals("العربية", language());
        assertEquals("0", LocaleUtils.getLanguageIndex(app()));
        host.click("Privacy policy");
        // The privacy page now shows its Arabic title and text.
        assertTrue(host.screen(), host.screen().contains("سياسة الخصوصية\nنحتفظ برقم هاتفك"));
    }

    @Test
    public void answeringNoKeepsTheLanguageAndAsksAgainNextTime() {
        // Answering No leaves English selected with index "1" and stores nothing new, so picking
        // Arabic again brings the dialog back.
        host.launch().select("spinnerLanguage", "العربية").click("No");
        assertNull(host.dialog());
        assertEquals("English", language());
        assertEquals("1", LocaleUtils.getLanguageIndex(app()));
        host.select("spinnerLanguage", "العربية");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nChange Language\n"));
    }

    @Test
    public void privacyPolicyAndTermsShowTheirPages() {
        host.launch().click("Privacy policy");
        assertTrue(host.screen(), host.screen().contains("Privacy policy\nWe keep your mobile number"));
        // Back returns from the privacy page to Welcome before Terms of use is opened.
        host.click("Back").click("Terms of use");
        assertTrue(host.screen(), host.screen().contains("Terms of use\nThe app lets you follow"));
    }

    @Test
    public void theMoreTabOpensThePagesToo() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // For a signed-in user the More tab's terms entry opens the same PrivacyPolicyActivity
        // with the terms text.
        host.launch().click("More").click("Terms and conditions");
        assertEquals("PrivacyPolicyActivity", host.activity().getClass().getSimpleName());
        assertTrue(host.screen(), host.screen().contains("Terms of use\nThe app lets you follow"));
    }

    @Test
    public void withoutAReplyHelpAndPagesSayTheConnectionFailed() {
        // With the server stopped, the launch shows the no-connection toast, and the privacy page
        // shows the same message instead of its text.
        host.server.stop();
        host.launch();
        assertEquals("No internet connection. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        host.click("Privacy policy");
        assertTrue(host.screen(), host.screen().contains("No internet connection."));
    }

    private String language() {
        // The spinner's selected item is the shown language name.
        return (String) ((Spinner) host.find("spinnerLanguage")).getSelectedItem();
    }
}
