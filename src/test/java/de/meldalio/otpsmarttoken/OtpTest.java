/*
 * Generates OTPs from Main after activation. It checks the dialog's OK and Copy buttons against
 * the clipboard, the effect of the auto-copy and code-usage settings, and that a code typed into
 * txtCode changes the OTP for the same stored counter.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** J6: one-time passwords from Main's Generate button. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * Opens the OTP dialog with Generate and reads the password from it.
     */
    private static String generate(Phone phone) {
        phone.click(R.id.btnGenerateOTP);
        return ((TextView) Phone.dialog().findViewById(R.id.txtOTP)).getText().toString();
    }

    private static void press(Phone phone, int button) {
        Phone.dialog().findViewById(button).performClick();
        phone.settle();
        // Either button has to close the dialog.
        assertNull(Phone.dialog());
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void generateGivesNextOtpsCopiedAsSetAndTakesTheCode() throws Exception {
        Phone phone = new Phone();
        phone.activate("1234", "12345678");
        String first = generate(phone);
        assertTrue(first, first.matches("\\d{8}"));
        press(phone, R.id.btnOK);
        // With auto-copy off, OK leaves the clipboard text empty.
        assertEquals("", clipboard());
        String second = generate(phone);
        // Successive OTPs differ because the stored counter moves on.
        assertNotEquals(first, second);
        press(phone, R.id.btnCopy);
        assertEquals(second, clipboard());

        phone.menu(R.id.menu_settings);
        phone.click(R.id.cbOTPAutoCopy);
        phone.click(R.id.cbCodeUsage);
        phone.back();
        String third = generate(phone);
        // With auto-copy on, the dialog has no Copy button and OK copies the OTP.
        assertNull(Phone.dialog().findViewById(R.id.btnCopy));
        press(phone, R.id.btnOK);
        assertEquals(third, clipboard());

        // the same stored counter gives another OTP with a challenge code than without
        Path data4 = Phone.app().getFileStreamPath("data4.dat").toPath();
        // Writing these bytes back after the coded OTP rewinds the counter, so the next OTP uses
        // the same counter value and differs only in the missing code.
        byte[] counter = Files.readAllBytes(data4);
        phone.type(R.id.txtCode, "4711");
        String withCode = generate(phone);
        press(phone, R.id.btnOK);
        Files.write(data4, counter);
        phone.type(R.id.txtCode, "");
        assertNotEquals(withCode, generate(phone));
    }
}
