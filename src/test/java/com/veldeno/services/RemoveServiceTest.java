/*
 * Removes stored services through two entry points, the invalid card's Remove button and the
 * settings menu. Each removal passes a passcode or fingerprint gate first. The last test shows the
 * same gate in front of another settings row.
 */
package com.veldeno.services;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Remove a service, and the passcode / fingerprint gate in front of it. */
public class RemoveServiceTest extends ServiceTest {

    @Test
    public void invalidCardRemoveNeedsTheRightPasscode() {
        dashboard();
        storeService("1", "adsl1001", "6", "oldpass1", "1234");
        host.click("Remove").click("Yes");
        // A wrong passcode keeps the dialog open and the server link intact, so the second try
        // types into the same field.
        host.type("dialogPasscodeEt", "9999").click("OK");
        assertOnScreen("The current passcode is incorrect.");
        assertNotNull(link(USER, "adsl1001"));

        host.type("dialogPasscodeEt", "1234").click("OK");
        assertOnScreen("Add your first service");
        assertNull(link(USER, "adsl1001"));
        assertTrue(new AccountServiceDao().getAll().isEmpty());
    }

    @Test
    public void settingsRemoveAcceptsTheFingerprintAndRenumbersTheRest() {
        fingerprintOn();
        dashboard();
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        storeService("2", "0941234001", "10", "", "7890");
        AccountService second = stored("2");
        // Giving the second service order 1 lets the test see it renumbered to 0 once the first
        // service is removed.
        second.setOrder(1);
        new AccountServiceDao().save(second);
        // The promotions entry in the Paper book named by the login must exist beforehand, so its
        // absence afterwards shows that the removal cleared it.
        assertNotNull(Paper.book("adsl1001").read("PROMOTIONS_DOCUMENT_KEY"));

        host.click("Home ADSL").click("ivNotification").click("Remove service account").click("Yes");
        assertOnScreen("Scan your fingerprint to confirm");
        host.finger(true);

        assertFalse(host.screen().contains("Home ADSL"));
        assertOnScreen("My 4G");
        assertNull(link(USER, "adsl1001"));
        assertEquals(1, new AccountServiceDao().getAll().size());
        assertEquals(0, stored("2").getOrder());
        assertNull(Paper.book("adsl1001").read("PROMOTIONS_DOCUMENT_KEY"));
    }

    @Test
    public void gateOfTheSettingsRowsAcceptsTheFingerprint() {
        fingerprintOn();
        dashboard();
        storeService("2", "0941234001", "10", "", "7890");
        // With the fingerprint on, no passcode is typed, and the scan alone opens the PIN screen.
        host.click("My 4G").click("ivNotification").click("rlChangePinCode").click("Yes");
        host.finger(true);
        assertOnScreen("PIN Code\nSave");
    }
}
