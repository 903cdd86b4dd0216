/*
 * Checks a service's contact screens against the fake server's subscriber record for adsl1001.
 * contactInformation opens the screen behind the passcode, while the fingerprint tests scan
 * instead. newMobileNumber clears the notice and submits the number ahead of the code step. Each
 * change is checked on screen and in the server's contacts object, and each refused change must
 * leave the old values.
 */
package com.veldeno.services;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A service's connected devices, contact information and contact mobile number. */
public class ServiceContactsTest extends SettingsTest {

    private JsonObject contacts() {
        return subscriber("adsl1001").getAsJsonObject("contacts");
    }

    private void contactInformation() {
        adslSettings();
        host.click("Contact Information");
        passcode();
    }

    /** The new mobile number typed in after the notice; then the verification code screen. */
    private void newMobileNumber(String mobile) {
        host.click("editMobile").click("OK");
        host.type("etMobileNumber", mobile).click("tvSubmit");
    }

    @Test
    public void connectedDevicesListsTheOtherPhonesAndDeletesOne() throws Exception {
        fingerprintOn();
        // Linking the same service from a second phone through the server gives Connected Devices
        // a second entry; '(you)' marks the signed-in phone.
        addedOnAnotherPhone("0920000002", "adsl1001", "6", "adslpass1", "1234");
        adslSettings();
        host.click("Connected Devices");
        assertOnScreen("Connected Devices\n0910000001 (you)\n0920000002\n");
        // The fingerprint confirms the delete, and the server keeps the other phone's link flagged
        // as removed.
        host.click("imgDeleteDevice").click("Yes");
        host.finger(true);

        assertOnScreen("Connected Devices\n0910000001 (you)\n");
        assertTrue(link("0920000002", "adsl1001").get("removed").getAsBoolean());
    }

    @Test
    public void contactInformationShowsAndSavesTheEmailAndFixedPhone() {
        fingerprintOn();
        adslSettings();
        host.click("Contact Information");
        host.finger(true);
        assertOnScreen("Sara\nAli\n0910000001\nsara.ali@mail.example\n0213334444");
        // A field is edited by tapping its icon, typing, then tapping the icon again to save.
        // Reopening the screen shows the saved values.
        host.click("imgEmail").type("etEmail", "sara@home.example").click("imgEmail");
        host.click("imgPhone").type("etFixedPhone", "0913334444").click("imgPhone");

        assertEquals("sara@home.example", contacts().get("email").getAsString());
        assertEquals("0913334444", contacts().get("home_phone_number").getAsString());
        host.click("ivBack").click("Contact Information");
        host.finger(true);
        assertOnScreen("0910000001\nsara@home.example\n0913334444");
    }

    @Test
    public void contactChangesNeedAnEmailAndAFixedPhoneOfTheRightForm() {
        contactInformation();
        host.click("imgEmail").type("etEmail", "").click("imgEmail");
        assertOnScreen("Please enter your email address.");
        // An empty email and a malformed one get different messages. A fixed phone starting 02
        // gets the 09 message, and none of the three changes reaches the server.
        host.click("imgEmail").type("etEmail", "sara.example").click("imgEmail");
        assertOnScreen("Please enter a valid email address.");
        host.click("imgPhone").type("etFixedPhone", "0213334455").click("imgPhone");
        assertOnScreen("The mobile number must start with 09.");

        assertEquals("sara.ali@mail.example", contacts().get("email").getAsString());
        assertEquals("0213334444", contacts().get("home_phone_number").getAsString());
    }

    @Test
    public void aFixedPhoneTheServerRefusesIsReportedAndNotKeptOnScreen() {
        contactInformation();
        // The spaced number passes the client but the server refuses it, and the field goes back
        // to the server's value.
        host.click("imgPhone").type("etFixedPhone", "091 333 4444").click("imgPhone");

        assertOnScreen("Enter a valid phone number.");
        host.click("OK");
        assertEquals("0213334444", text("etFixedPhone"));
        assertEquals("0213334444", contacts().get("home_phone_number").getAsString());
    }

    @Test
    public void mobileNumberChangesWithTheCodeSentToTheNewNumber() {
        contactInformation();
        newMobileNumber("0930000099");
        host.deliverSms("0930000099");
        assertOnScreen("The mobile number of this service is now 0930000099.");
        host.click("OK");

        assertEquals("ContactInfoFragment", topScreen());
        assertOnScreen("Sara\nAli\n0930000099\n");
        assertEquals("0930000099", contacts().get("mobile_phone_number").getAsString());
    }

    @Test
    public void mobileNumberChangeChecksTheNumberAndTheCode() {
        contactInformation();
        newMobileNumber("0830000099");
        assertOnScreen("The mobile number must start with 09.");
        host.type("etMobileNumber", "0930000099").click("tvSubmit");
        String sms = host.server.lastSms("0930000099");
        // The code is the six characters after the first ': '. For an SMS ending 'code: 482913',
        // it is '482913'.
        String code = sms.substring(sms.indexOf(": ") + 2, sms.indexOf(": ") + 8);
        // Changing the first digit, 1 to 2 and anything else to 1, always gives a wrong code:
        // '482913' becomes '182913'.
        host.type("pinView", code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));

        assertOnScreen("The verification code is not correct.");
        assertEquals("0910000001", contacts().get("mobile_phone_number").getAsString());

        // The second try changes the second digit instead, so two different wrong codes are both
        // refused, and the mobile number stays unchanged.
        host.click("OK").type("pinView", code.charAt(1) == '1' ? code.charAt(0) + "2" + code.substring(2) : code.charAt(0) + "1" + code.substring(2));
        assertOnScreen("The verification code is not correct.");
        host.click("OK");
        assertFalse(host.screen(), host.screen().contains("The verification code is not correct."));
    }
}
