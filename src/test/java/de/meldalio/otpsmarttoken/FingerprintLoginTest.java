/*
 * Checks fingerprint login end to end. Ticking the Settings box opens the fingerprint dialog, and
 * a recognised finger keeps the box ticked and writes the fingerprint data; after a restart, a
 * finger logs in with no PIN held in memory. A refused finger, a phone with no enrolled finger,
 * and unticking the box each undo or block the setting. Before each test the sensor comes from
 * Phone.fingerprintSensor.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J9: fingerprint login, switched on in the settings and used on the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {
    /**
     * Shadow of the system fingerprint manager; its authenticationSucceeds and authenticationFails
     * calls play a finger on the sensor.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void fingerprintPhone() {
        sensor = Phone.fingerprintSensor();
    }

    private static boolean fingerprintDialog() {
        // The fingerprint dialog is told apart from other dialogs by its fingerprint_status view.
        return Phone.dialog() != null && Phone.dialog().findViewById(R.id.fingerprint_status) != null;
    }

    private static boolean box(Phone phone) {
        return SettingsActivityTest.checked(phone, R.id.cbFingerprintUsage);
    }

    private Phone settingsAfterPinLogin() {
        new Phone().activate("1234", "12345678");
        // A restart drops the in-memory PIN, so a PIN login comes first; Settings is then opened
        // from Main's menu.
        Phone phone = Phone.restart();
        phone.type(R.id.txtPin, "1234");
        phone.click(R.id.btnLogin);
        phone.menu(R.id.menu_settings);
        return phone;
    }

    private void finger(Phone phone, boolean recognised) {
        if (recognised) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        // settle lets the sensor's callback reach the dialog and any screen change it starts.
        phone.settle();
    }

    @Test
    public void fingerprintLogsInAndOtpRunsWithoutPin() {
        Phone phone = settingsAfterPinLogin();
        phone.click(R.id.cbFingerprintUsage);
        assertTrue(fingerprintDialog());
        finger(phone, true);
        assertTrue(box(phone) && Util.getBoolean(PrefKey.FingerprintUsage, false) && Util.existsData5(Phone.app()));

        phone = Phone.restart();
        assertTrue(phone.top() instanceof PinActivity && fingerprintDialog());
        finger(phone, true);
        assertTrue(phone.top() instanceof MainActivity);
        // After a fingerprint login no PIN is held in memory, yet Generate still gives an 8-digit
        // OTP.
        assertNull(Util.getCurrentPIN());
        phone.click(R.id.btnGenerateOTP);
        assertTrue(((TextView) Phone.dialog().findViewById(R.id.txtOTP)).getText().toString().matches("\\d{8}"));

        phone.menu(R.id.menu_settings);
        assertTrue(box(phone));
        phone.click(R.id.cbFingerprintUsage);
        // Unticking removes both the data file and the setting.
        assertFalse(Util.existsData5(Phone.app()) || Util.getBoolean(PrefKey.FingerprintUsage, true));
        // switching it on again needs a PIN login
        phone.click(R.id.cbFingerprintUsage);
        // This session logged in by finger, so ticking the box again is refused with this alert
        // and nothing is written.
        assertEquals("Please log in with your PIN before turning on fingerprint login.", Phone.alert());
        assertFalse(box(phone) || Util.existsData5(Phone.app()));
    }

    @Test
    public void fingerprintRefused() {
        Phone phone = settingsAfterPinLogin();
        phone.click(R.id.cbFingerprintUsage);
        finger(phone, false);
        assertFalse(fingerprintDialog() || box(phone) || Util.getBoolean(PrefKey.FingerprintUsage, true) || Util.existsData5(Phone.app()));

        // With zero enrolled fingers, fingerprint login is reported as unavailable and the dialog
        // does not open.
        sensor.setDefaultFingerprints(0);
        phone.click(R.id.cbFingerprintUsage);
        assertEquals("Fingerprint login is not available. Set up a screen lock and enrol a fingerprint first.", Phone.alert());
        assertFalse(box(phone) || fingerprintDialog());
        phone.ok();

        sensor.setDefaultFingerprints(1);
        phone.click(R.id.cbFingerprintUsage);
        finger(phone, true);
        phone = Phone.restart();
        // An unrecognised finger on the login dialog closes it, since
        // FingerprintUiHelper.onAuthenticationFailed reports an error on the first failure; the
        // PIN screen stays with no PIN held.
        finger(phone, false);
        assertTrue(phone.top() instanceof PinActivity && !fingerprintDialog());
        assertNull(Util.getCurrentPIN());
    }
}
