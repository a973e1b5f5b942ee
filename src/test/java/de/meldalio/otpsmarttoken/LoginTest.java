/*
 * Exercises the PIN and PUK screens through the Phone helper with PIN 1234 and PUK 12345678. It
 * covers the empty and length checks, the attempts counter on screen, the move to the PUK screen
 * after three wrong PINs, deactivation after ten wrong PUKs, and the re-lock when a screen comes
 * back from the home screen. The counters are read from the app's stored data through Util, so
 * they persist across Phone.restart.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J4 PIN login, J5 PUK unlock, J1's routes to them and J11 re-lock on return. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PIN = "1234", PUK = "12345678";

    private static String str(int id) {
        return Phone.app().getString(id);
    }

    /**
     * PIN attempts left, as the app stores them; a full count is 3.
     */
    private static int pinCount() throws Exception {
        return Util.getPINFbz(Phone.app());
    }

    /**
     * PUK attempts left; a full count is 10.
     */
    private static int pukCount() throws Exception {
        return Util.getPUKFbz(Phone.app());
    }

    private static void pin(Phone phone, String pin) {
        phone.type(R.id.txtPin, pin);
        phone.click(R.id.btnLogin);
    }

    private static void puk(Phone phone, String puk) {
        phone.type(R.id.txtPuk, puk);
        phone.click(R.id.btnUnlock);
    }

    /** The login gave the OTP what it needs: Generate shows an 8-digit OTP. */
    private static void assertOtp(Phone phone) {
        phone.click(R.id.btnGenerateOTP);
        assertTrue(((TextView) Phone.dialog().findViewById(R.id.txtOTP)).getText().toString().matches("\\d{8}"));
    }

    /** Three wrong PINs: the counter shown goes 2, 1, then the final dialog leads to the PUK screen. */
    private static void wrongPins(Phone phone) throws Exception {
        // The count starts at 3 and each wrong PIN lowers it, so the screen shows 2 and then 1;
        // the third wrong PIN reaches 0 and gets a different alert.
        for (int left = 2; left >= 1; left--) {
            pin(phone, "9999");
            assertEquals(str(R.string.err_pin_failed), Phone.alert());
            assertEquals(View.VISIBLE, phone.view(R.id.txtAttempts).getVisibility());
            assertEquals(String.valueOf(left), phone.text(R.id.txtAttempts));
            phone.ok();
        }
        pin(phone, "9999");
        assertEquals(str(R.string.err_pin_failed_final), Phone.alert());
        assertEquals(0, pinCount());
        phone.ok();
        assertTrue(phone.top() instanceof PukActivity);
    }

    @Test
    public void pinLogin() throws Exception {
        new Phone().activate(PIN, PUK);
        Phone phone = Phone.restart();
        assertTrue(phone.top() instanceof PinActivity);
        assertEquals(View.INVISIBLE, phone.view(R.id.txtAttempts).getVisibility());
        // Empty, 3-digit and 9-digit inputs are rejected before any attempt is counted; the count
        // of 3 checked after the loop proves it.
        String[][] cases = {{"", str(R.string.err_pin_empty)}, {"123", str(R.string.err_pin_length)},
                {"123456789", str(R.string.err_pin_length)}};
        for (String[] c : cases) {
            pin(phone, c[0]);
            assertEquals(c[1], Phone.alert());
            phone.ok();
        }
        assertEquals(3, pinCount());
        pin(phone, "4321");
        // A wrong PIN of valid length costs an attempt: 3 becomes 2, which shows in txtAttempts.
        assertEquals("2", phone.text(R.id.txtAttempts));
        phone.ok();
        pin(phone, PIN);
        assertTrue(phone.top() instanceof MainActivity);
        // The correct PIN restores the count to 3.
        assertEquals(3, pinCount());
        assertOtp(phone);
        phone.back();
        assertEquals("", Util.getAppStatus());
    }

    @Test
    public void wrongPinsLeadToPukWhichUnlocks() throws Exception {
        new Phone().activate(PIN, PUK);
        // The PIN count of 0 is stored, so the next restart opens the PUK screen directly.
        wrongPins(Phone.restart());
        Phone phone = Phone.restart();
        assertTrue(phone.top() instanceof PukActivity);
        assertEquals(View.INVISIBLE, phone.view(R.id.txtAttempts).getVisibility());
        String[][] cases = {{"", str(R.string.err_puk_empty)}, {"1234567", str(R.string.err_puk_length)},
                {"123456789", str(R.string.err_puk_length)}};
        for (String[] c : cases) {
            puk(phone, c[0]);
            assertEquals(c[1], Phone.alert());
            phone.ok();
        }
        // As with the PIN, malformed PUKs cost nothing, a wrong one lowers 10 to 9, and the right
        // one restores both counts.
        assertEquals(10, pukCount());
        puk(phone, "87654321");
        assertEquals(str(R.string.err_puk_failed), Phone.alert());
        assertEquals("9", phone.text(R.id.txtAttempts));
        phone.ok();
        puk(phone, PUK);
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(10, pukCount());
        assertEquals(3, pinCount());
        assertOtp(phone);
    }

    @Test
    public void lastWrongPukDeactivates() throws Exception {
        Phone phone = new Phone();
        phone.activate(PIN, PUK);
        phone.awayAndBack(); // Main stays below the PIN and PUK screens
        wrongPins(phone);
        // Nine wrong PUKs count down from 9 to 1; the tenth, after the loop, is final.
        for (int left = 9; left >= 1; left--) {
            puk(phone, "87654321");
            assertEquals(String.valueOf(left), phone.text(R.id.txtAttempts));
            phone.ok();
        }
        puk(phone, "87654321");
        assertEquals(str(R.string.err_puk_failed_final), Phone.alert());
        assertEquals(View.VISIBLE, phone.view(R.id.lblAppDeactivated).getVisibility());
        assertFalse(phone.view(R.id.txtPuk).isEnabled() || phone.view(R.id.btnUnlock).isEnabled());
        // The final wrong PUK deletes the data and the token number, disables the screen, and a
        // restart then leads to Activation.
        assertFalse(Util.existsData(Phone.app()));
        assertEquals("", Util.getString(PrefKey.TokenNo, ""));
        assertTrue(Phone.restart().top() instanceof ActivationActivity);
    }

    /** The user leaves the top screen for the home screen and comes back to it. */
    /** Re-lock of the top screen; at a PIN count of 0 (used up e.g. by the watch) the PUK unlocks. */
    private static void relock(Phone phone, boolean pinUsedUp) throws Exception {
        // The screen is kept so that, after unlocking, the same instance has to be back on top,
        // not a new copy.
        Activity screen = phone.top();
        if (pinUsedUp) {
            // The PIN count is set to 0 directly, so the re-lock has to offer the PUK screen.
            Util.setPINFbz(Phone.app(), 0);
        }
        phone.awayAndBack();
        if (pinUsedUp) {
            assertTrue(phone.top() instanceof PukActivity);
            puk(phone, PUK);
        } else {
            assertTrue(phone.top() instanceof PinActivity);
            pin(phone, PIN);
        }
        assertSame(screen, phone.top());
    }

    @Test
    public void screenLeftWhileUnlockedAsksForLoginAndReturns() throws Exception {
        Phone phone = new Phone();
        phone.activate(PIN, PUK);
        relock(phone, false);
        relock(phone, true);
        phone.menu(R.id.menu_info);
        relock(phone, false);
        phone.back();
        phone.click(R.id.ivDataSec);
        relock(phone, false);
        phone.back();
        phone.menu(R.id.menu_settings);
        relock(phone, false);
        phone.click(R.id.ivImprintSettings);
        relock(phone, false);
        relock(phone, true);
    }
}
