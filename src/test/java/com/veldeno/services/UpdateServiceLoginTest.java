package com.veldeno.services;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Update the login, password or PIN saved for a service. */
public class UpdateServiceLoginTest extends ServiceTest {

    /** The dashboard with the seed user's ADSL service saved with an outdated password: its card asks for an update. */
    private void invalidCard() {
        dashboard();
        storeService("1", "adsl1001", "6", "oldpass1", "1234");
        assertOnScreen("We couldn't log in to your account.");
        host.click("Update");
    }

    @Test
    public void invalidCardUpdateStoresTheCorrectPassword() {
        invalidCard();
        host.type("etPassword", "adslpass1").type("etPinCode", "1234").click("tvSave");
        assertOnScreen("Your account details have been updated successfully.");
        host.click("OK");

        assertEquals("MainActivity", host.activity().getClass().getSimpleName());
        assertOnScreen("ADSL 8 Mbps");
        assertEquals("adslpass1", stored("1").getServicePassword());
        assertEquals("true", stored("1").getIsValidLogin());
    }

    @Test
    public void emptyFieldOrAPasswordTheServerRefusesKeepsTheSavedOne() {
        invalidCard();
        host.type("etPinCode", "1234").click("tvSave");
        assertOnScreen("Please enter the password.");
        host.type("etPassword", "adslpass2").click("tvSave");
        assertOnScreen("The login details of this service are not correct.");
        host.click("OK");

        assertEquals("UpdateAccountPinPasswordActivity", host.activity().getClass().getSimpleName());
        assertEquals("oldpass1", stored("1").getServicePassword());
    }

    @Test
    public void settingsEditAccountDetailStoresTheNewPin() {
        dashboard();
        storeService("2", "0941234001", "10", "", "7890");
        AccountService outdated = stored("2");
        outdated.setService_pin("1111");
        new AccountServiceDao().save(outdated);
        host.click("My 4G").click("ivNotification").click("rlEditAccountDetail");
        host.type("etPinCode", "7890").click("tvSave").click("OK");

        assertOnScreen("Remove service account");
        assertEquals("7890", stored("2").getService_pin());
    }
}
