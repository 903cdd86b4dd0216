package com.veldeno;

import com.veldeno.util.LocaleUtils;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3 and 9 on the welcome screen: the language, the help texts, privacy and terms. */
public class WelcomeActivityTest extends AppTest {

    @After
    public void englishAgain() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void arabicRestartsTheAppInArabic() {
        host.launch();
        host.select("spinnerLanguage", "العربية");
        assertTrue(host.screen(), host.screen().contains("Change Language"));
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
        host.settle();
        System.out.println(host.stack() + "\n" + host.screen());
        assertEquals("0", LocaleUtils.getLanguageIndex(app()));
        host.click("Privacy policy");
        System.out.println(host.stack() + "\n" + host.screen());
    }

}
