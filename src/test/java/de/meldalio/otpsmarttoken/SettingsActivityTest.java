/*
 * Tests the settings screen by driving the Phone helper the way a user would. Each test first
 * activates with PIN 1234 and PUK 12345678 and then opens settings from Main's menu. It then taps
 * checkboxes and buttons and checks three things: the alerts shown, the stored preferences, and
 * which of Main's views are visible. The set helper types a value and its repetition, taps the
 * button, then reads and confirms the alert, so one screen can take several attempts in a row. The
 * rejected PIN and PUK attempts leave the stored values unchanged, and accepted changes survive a
 * restart.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J8: settings, reached from Main's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Casts the view to CheckBox, so the id must name a checkbox or the cast throws.
     */
    static boolean checked(Phone phone, int id) {
        return ((CheckBox) phone.view(id)).isChecked();
    }

    /**
     * Leaves the settings screen on top of an activated Main, which every test here starts from.
     */
    private static Phone settings() {
        Phone phone = new Phone();
        phone.activate("1234", "12345678");
        phone.menu(R.id.menu_settings);
        return phone;
    }

    /** Types into two fields, taps the button and returns the alert's message, confirmed. */
    private static String set(Phone phone, int field, String text, int repeat, String again, int button) {
        // Both fields are filled before the tap because the button checks the value and its
        // repetition together.
        phone.type(field, text);
        phone.type(repeat, again);
        phone.click(button);
        String message = Phone.alert();
        // The alert is confirmed after its text is read, so the next call starts with no dialog
        // open.
        phone.ok();
        return message;
    }

    @Test
    public void optionsPersistMainFollowsAndPinPukChange() {
        Phone phone = settings();
        // Auto-copy is switched on before the OTP dialog is switched off; in the other order both
        // would be off for a moment and the alert tested below would appear.
        phone.click(R.id.cbCodeUsage);
        phone.click(R.id.cbOTPAutoCopy);
        phone.click(R.id.cbOTPDialog);
        phone.back();
        // Back on Main, the code field and the copy label now show because code usage and
        // auto-copy are on.
        assertEquals(View.VISIBLE, phone.view(R.id.txtCode).getVisibility());
        assertEquals(View.VISIBLE, phone.view(R.id.lblOtpCopy).getVisibility());
        phone.menu(R.id.menu_settings);
        // Reopening settings shows that the three changes were stored: code usage and auto-copy
        // are checked, and the OTP dialog is unchecked.
        assertTrue(checked(phone, R.id.cbCodeUsage) && checked(phone, R.id.cbOTPAutoCopy) && !checked(phone, R.id.cbOTPDialog));
        phone.click(R.id.cbCodeUsage);
        phone.back();
        // Turning code usage off hides the field as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, phone.view(R.id.txtCode).getVisibility());

        phone.menu(R.id.menu_settings);
        assertEquals("The PIN has been changed.", set(phone, R.id.txtPin, "5678", R.id.txtPinRe, "5678", R.id.btnSetPin));
        assertEquals("The PUK has been changed.", set(phone, R.id.txtPuk, "87654321", R.id.txtPukRe, "87654321", R.id.btnSetPuk));

        // The new process still rejects the old PIN 1234, so the PIN change was stored and not
        // only held in the screen.
        phone = Phone.restart();
        phone.type(R.id.txtPin, "1234");
        phone.click(R.id.btnLogin);
        assertEquals("Wrong PIN.", Phone.alert());
        phone.ok();
        phone.type(R.id.txtPin, "5678");
        phone.click(R.id.btnLogin);
        assertTrue(phone.top() instanceof MainActivity);
        // The PUK screen is opened directly by intent to check that the new PUK unlocks the app.
        phone.open(new Intent(Phone.app(), PukActivity.class));
        phone.type(R.id.txtPuk, "87654321");
        phone.click(R.id.btnUnlock);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void autoCopyAndOtpDialogCannotBothBeOff() {
        Phone phone = settings();
        String error = "Automatic copying and the OTP dialog cannot both be turned off.";
        // Auto-copy is off here, so turning the dialog off would leave both off; the box stays
        // checked and the preference stays true.
        phone.click(R.id.cbOTPDialog);
        assertEquals(error, Phone.alert());
        assertTrue(checked(phone, R.id.cbOTPDialog) && Util.getBoolean(PrefKey.OtpDialog, false));
        phone.ok();
        // This turns auto-copy on and the dialog off, then tries to turn auto-copy off again,
        // which is the same conflict seen from the other side.
        phone.click(R.id.cbOTPAutoCopy);
        phone.click(R.id.cbOTPDialog);
        phone.click(R.id.cbOTPAutoCopy);
        assertEquals(error, Phone.alert());
        assertTrue(checked(phone, R.id.cbOTPAutoCopy) && Util.getBoolean(PrefKey.OtpAutoCopy, false));
        assertFalse(Util.getBoolean(PrefKey.OtpDialog, true));
    }

    /** With both options off (as when they are missing), each one can be switched on. */
    @Test
    public void bothOptionsOffEachCanBeSwitchedOn() {
        Phone phone = settings();
        // Both preferences are written as false straight into storage, and settings is reopened so
        // the screen reads them again.
        for (PrefKey key : new PrefKey[]{PrefKey.OtpAutoCopy, PrefKey.OtpDialog}) {
            Util.putBoolean(PrefKey.OtpAutoCopy, false);
            Util.putBoolean(PrefKey.OtpDialog, false);
            phone.back();
            phone.menu(R.id.menu_settings);
            phone.click(key == PrefKey.OtpAutoCopy ? R.id.cbOTPAutoCopy : R.id.cbOTPDialog);
            // Switching one option on leaves at least one on, so no alert appears.
            assertNull(Phone.alert());
            assertTrue(Util.getBoolean(key, false));
        }
    }

    @Test
    public void pinAndPukFieldChecks() {
        Phone phone = settings();
        // The messages come in the order the checks run: empty value, too short, empty repetition,
        // and then a mismatch.
        assertEquals("Please enter the PIN.", set(phone, R.id.txtPin, "", R.id.txtPinRe, "", R.id.btnSetPin));
        assertEquals("The PIN must have at least 4 characters.", set(phone, R.id.txtPin, "123", R.id.txtPinRe, "123", R.id.btnSetPin));
        assertEquals("Please repeat the PIN.", set(phone, R.id.txtPin, "5678", R.id.txtPinRe, "", R.id.btnSetPin));
        assertEquals("The PIN and its repetition do not match.", set(phone, R.id.txtPin, "5678", R.id.txtPinRe, "5679", R.id.btnSetPin));
        assertEquals("Please enter the PUK.", set(phone, R.id.txtPuk, "", R.id.txtPukRe, "", R.id.btnSetPuk));
        assertEquals("The PUK must have at least 8 characters.", set(phone, R.id.txtPuk, "1234567", R.id.txtPukRe, "1234567", R.id.btnSetPuk));
        // A nine-character PUK gets the same message as a seven-character one.
        assertEquals("The PUK must have at least 8 characters.", set(phone, R.id.txtPuk, "123456789", R.id.txtPukRe, "123456789", R.id.btnSetPuk));
        assertEquals("Please repeat the PUK.", set(phone, R.id.txtPuk, "87654321", R.id.txtPukRe, "", R.id.btnSetPuk));
        assertEquals("The PUK and its repetition do not match.", set(phone, R.id.txtPuk, "87654321", R.id.txtPukRe, "87654320", R.id.btnSetPuk));
        // None of the rejected attempts changed the stored PIN or PUK.
        assertEquals("1234", Util.getCurrentPIN());
        assertEquals("12345678", Util.getCurrentPUK());
    }
}
