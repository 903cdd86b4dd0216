/*
 * Checks the ADSL service's enable switch, lost and found reports and auto-recharge switch. Each
 * test compares the settings screen with the local store, which keeps these flags as strings, and
 * with the fake server's subscriber record. Server changes pass the passcode, and with the server
 * stopped the tests take the SMS route and check the composed text.
 */
package com.veldeno.services;

import androidx.appcompat.widget.SwitchCompat;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enable or disable a service in the app, report it lost or found, switch auto-recharge. */
public class ServiceStatusTest extends SettingsTest {

    private boolean serverLost() {
        return subscriber("adsl1001").get("lost").getAsBoolean();
    }

    private boolean autoRechargeSwitch() {
        return ((SwitchCompat) host.find("swtAutoRecharge")).isChecked();
    }

    @Test
    public void aDisabledServiceAsksToBeActivatedOnTheDashboard() {
        adslSettings();
        host.click("swtService");
        // Disabling is local: the stored flag becomes "false". The dashboard then stops the tap at
        // an activation prompt until Activate sets it back.
        assertEquals("false", stored("1").getIsServiceEnable());

        host.click("Home ADSL");
        assertOnScreen("This account is disabled. Would you like to activate it?");
        host.click("Activate");
        assertEquals("true", stored("1").getIsServiceEnable());
        host.click("Home ADSL");
        assertEquals("MonthlyNetPlanFragment", topScreen());
    }

    @Test
    public void reportLostThenFound() {
        adslSettings();
        host.click("Report as Lost").click("Yes");
        passcode();
        assertOnScreen("Report as Found");
        // The button text swaps between Lost and Found, and both the store and the server follow
        // each report.
        assertEquals("true", stored("1").getIsLost());
        assertTrue(serverLost());

        host.click("Report as Found").click("Yes");
        passcode();
        assertOnScreen("Report as Lost");
        assertEquals("false", stored("1").getIsLost());
        assertFalse(serverLost());
    }

    @Test
    public void aLostReportRefusedForAnOutdatedPinOpensTheLoginUpdate() {
        dashboard();
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        AccountService outdated = stored("1");
        // The stored PIN 1111 no longer matches the server's 1234, so the server refuses the
        // report and the app offers the login update.
        outdated.setService_pin("1111");
        new AccountServiceDao().save(outdated);
        host.click("Home ADSL").click("ivNotification");
        host.click("Report as Lost").click("Yes");
        passcode();
        assertOnScreen("Please update your account PIN code and password.");
        host.click("Update Now");

        assertEquals("UpdateAccountPinPasswordFragment", topScreen());
        assertFalse(serverLost());
    }

    @Test
    public void withTheServerUnreachableALostReportGoesBySms() {
        adslSettings();
        host.server.stop();
        host.click("Report as Lost").click("Yes");
        passcode();
        host.click("Use SMS");

        // The SMS holds the account 610001 and the PIN 1234, and the button still reads Report as
        // Lost.
        assertEquals("7#610001#1234", composedSms());
        assertOnScreen("Report as Lost");
    }

    @Test
    public void autoRechargeShowsTheServersStateAndSwitchesIt() {
        adslSettings();
        assertTrue(autoRechargeSwitch());
        host.click("swtAutoRecharge");
        assertOnScreen("Auto-recharge is now off.");
        host.click("OK");
        assertFalse(autoRechargeSwitch());
        // The store keeps auto-recharge as "1" for on and "0" for off.
        assertEquals("0", stored("1").getMonthlyAutoRecharge());
        assertFalse(subscriber("adsl1001").get("auto_recharge").getAsBoolean());

        host.click("swtAutoRecharge");
        assertOnScreen("Auto-recharge is now on.");
        assertEquals("1", stored("1").getMonthlyAutoRecharge());
        assertTrue(subscriber("adsl1001").get("auto_recharge").getAsBoolean());
    }

    @Test
    public void offlineAnAutoRechargeNotOfferedStaysLocked() {
        dashboard();
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        AccountService service = stored("1");
        // "-1", unlike the "0" and "1" seen elsewhere, leaves the switch unclickable while the app
        // is offline.
        service.setMonthlyAutoRecharge("-1");
        new AccountServiceDao().save(service);
        host.offline(true);
        host.click("Home ADSL").click("ivNotification");

        assertFalse(host.find("swtAutoRecharge").isClickable());
    }

    @Test
    public void withTheServerUnreachableAutoRechargeGoesBySmsOrSwitchesBack() {
        adslSettings();
        host.server.stop();
        host.click("swtAutoRecharge").click("Use SMS");
        assertEquals("5#610001#1234", composedSms());
        // Choosing SMS already stores "0" locally.
        assertEquals("0", stored("1").getMonthlyAutoRecharge());

        // Cancel leaves the switch off and opens no composer. assertNoSms finds no further outside
        // intent, since composedSms already took the first one.
        host.click("swtAutoRecharge").click("Cancel");
        assertFalse(autoRechargeSwitch());
        assertNoSms();
    }
}
