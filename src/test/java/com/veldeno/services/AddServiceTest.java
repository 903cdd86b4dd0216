/*
 * Drives the add-service flow through the UI and checks each result on screen, in the server's
 * per-user links and in the local AccountService store. addNow starts every test from a signed-in
 * new user and picks a type on the carousel. chooseType is reused for a second add from the
 * dashboard's action bar.
 */
package com.veldeno.services;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Add a service; free a device slot of a service used on too many devices. */
public class AddServiceTest extends ServiceTest {

    /** A new user's "add services now", then the service type this many taps down the carousel. */
    private void addNow(int down) {
        // With this signup-flow value, the launched app shows the 'llAdd' entry that the test
        // taps.
        signedIn(USER, "SIGNUP_FLOW_PASS_CODE_VALUE");
        host.launch().click("llAdd");
        chooseType(down);
    }

    private void chooseType(int down) {
        // Each tap moves the carousel one type down, so 0 keeps the first type. The tests use 1
        // for the wimax form, 2 for the FTTH form and 3 for the mobile-number form.
        for (int i = 0; i < down; i++) host.click("imgDownArrow");
        host.click("txtAccountTypeNext");
    }

    @Test
    public void newUserAddsTwoServicesOfDifferentTypes() {
        addNow(1);
        assertOnScreen("@wimax.example");
        host.type("etUserName", "wimax2001").type("etPassword", "wimaxpass1").type("etPinCode", "3456")
                .type("etFriendlyName", "Farm").click("tvEnterAccAdd");
        assertOnScreen("The service was added to your account.");
        host.click("OK");
        waitForLoader();
        host.click("action_add_account");
        chooseType(3);
        host.type("etMobileNumber", "0912345001").type("etPinCode", "5678").click("tvEnterAccAdd").click("OK");
        waitForLoader();

        assertOnScreen("Farm");
        RecyclerView cards = (RecyclerView) host.find("accountsRecyclerView");
        // RecyclerView lays out only the cards in view, so the test scrolls to the last card and
        // settles before that card's text can be found on screen.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        host.settle();
        assertOnScreen("Phone 300");
        assertEquals("Farm", link(USER, "wimax2001").get("friendly_name").getAsString());
        // No friendly name was typed for the phone service, and its link carries the mobile number
        // as its name.
        assertEquals("0912345001", link(USER, "0912345001").get("friendly_name").getAsString());
        List<AccountService> services = new AccountServiceDao().getAll();
        assertEquals(2, services.size());
        // The assertions take index 0 as the wimax service and index 1 as the phone service.
        assertEquals("wimaxpass1", services.get(0).getServicePassword());
        assertEquals("Expired", services.get(0).getStatus());
        assertEquals("5678", services.get(1).getService_pin());
        assertEquals("Active", services.get(1).getStatus());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAddNothing() {
        addNow(0);
        // Each submit has one more field filled, so the messages show the checks in order:
        // password, then PIN, then the server's login check on the full form.
        host.type("etUserName", "adsl1002").click("tvEnterAccAdd");
        assertOnScreen("Please enter the password.");
        host.type("etPassword", "adslpass9").click("tvEnterAccAdd");
        assertOnScreen("Please enter the PIN code.");
        host.type("etPinCode", "2345").click("tvEnterAccAdd");
        assertOnScreen("The login details of this service are not correct.");
        host.click("OK");

        assertOnScreen("Enter Account Details");
        assertNull(link(USER, "adsl1002"));
        assertTrue(new AccountServiceDao().getAll().isEmpty());
    }

    @Test
    public void deviceLimitIsFreedOnAssociatedDevicesAndTheAddRetried() {
        addNow(2);
        host.type("etUserName", "ftth3001").type("etPassword", "ftthpass1").type("etPinCode", "4567").click("tvEnterAccAdd");
        assertOnScreen("Associated devices");
        assertOnScreen("0920000002");
        // Removing the other phone's device lets the add through. The next message is the add's
        // success, with no second tap on tvEnterAccAdd.
        host.click("deviceDeleteTv");
        assertOnScreen("Are you sure you want to remove this device?");
        host.click("OK");
        assertOnScreen("The service was added to your account.");
        host.click("OK");
        waitForLoader();

        assertOnScreen("Fiber 20 Mbps");
        // The other phone's link stays on the server flagged as removed, while this user gets a
        // link of their own.
        assertTrue(link("0920000002", "ftth3001").get("removed").getAsBoolean());
        assertEquals("ftth3001", link(USER, "ftth3001").get("friendly_name").getAsString());
        assertEquals("Active", new AccountServiceDao().getAll().get(0).getStatus());
    }
}
