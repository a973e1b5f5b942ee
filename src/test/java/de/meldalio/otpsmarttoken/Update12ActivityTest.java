/*
 * Tests the migration screen for data still in the pre-1.2 format. oldPhone first activates a
 * phone through the UI while the package reports version 1.1, then restores the real version name.
 * It then gives Wi-Fi a MAC, writes old-format data with OldData.write, marks the stored app
 * version as 1.1, and launches a new Phone that must land on Update12Activity. It sets the phone
 * and tokenNo fields that each test then works with. The tests enter PIN and PUK and check the
 * versions the server records, the attempt counters, deactivation, the cancel path, and a retry
 * after a failed report.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import de.meldalio.util.OldData;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J12: migration of pre-1.2 data, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Update12ActivityTest {
    /**
     * The phone reports this MAC. Data written for it can be read, and data written for any other
     * MAC cannot be decoded.
     */
    private static final String MAC = "3c:a0:67:12:34:56";
    private Phone phone;
    private String tokenNo;

    /**
     * A phone activated by app 1.1 with PIN 1234 and PUK 12345678, its data still in the old format
     * made for the Wi-Fi MAC dataMac, launched; returns the first OTP the data gives.
     */
    private String oldPhone(String dataMac, int pinFbz, int pukFbz) throws Exception {
        // The version name is changed through the package manager shadow so that the activation
        // records 1.1. It is restored right after the tap so the later launch sees the real
        // version.
        PackageInfo pkg = shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName());
        String version = pkg.versionName;
        pkg.versionName = "1.1";
        // Activated as a user does, the success dialog left open: the app is then updated, so
        // no screen of the old process lives on.
        Phone first = new Phone();
        first.launch();
        // The values typed here are not the ones the tests use: the old data written below carries
        // PIN 1234 and PUK 12345678.
        first.type(R.id.txtActivationCode, Phone.server().issueCode());
        first.type(R.id.txtEmail, "user@example.org");
        for (int id : new int[] {R.id.txtPin, R.id.txtPinRe, R.id.txtPuk, R.id.txtPukRe}) {
            first.type(id, "99999999");
        }
        first.click(R.id.btnActivate);
        pkg.versionName = version;
        // The token number is read before the old data is written, for server queries and for the
        // cancel label.
        tokenNo = Util.getString(PrefKey.TokenNo, "");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(MAC);
        shadowOf(Phone.app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // pinFbz and pukFbz become the attempt counts the screen shows; for example, pinFbz 2
        // shows as "2". The call returns the OTP the old secret gives first.
        String otp = OldData.write(Phone.app(), dataMac.getBytes(), "1234", "12345678", pinFbz, pukFbz);
        // A stored version of 1.1 is what routes the launch to migration.
        Util.putString(PrefKey.AppVersion, "1.1");
        phone = new Phone();
        assertTrue(phone.launch() instanceof Update12Activity);
        return otp;
    }

    @Test
    public void pinAndOldPukMigrateTheToken() throws Exception {
        String otp = oldPhone(MAC, 3, 10);
        // Before migration, the server holds version 1.1 and the platform release for this token.
        assertEquals("1.1/" + Build.VERSION.RELEASE, Phone.server().tokenVersions(tokenNo));
        phone.type(R.id.txtUPin, "1234");
        phone.type(R.id.txtUPuk, "12345678");
        phone.click(R.id.btnUpdate);
        assertTrue(phone.top() instanceof PinActivity);
        String version = Util.getAppVersion(Phone.app());
        // After migration, the server and local storage both hold the current version.
        assertEquals(version + "/" + Build.VERSION.RELEASE, Phone.server().tokenVersions(tokenNo));
        assertEquals(version, Util.getString(PrefKey.AppVersion, ""));
        phone.type(R.id.txtPin, "1234");
        phone.click(R.id.btnLogin);
        assertTrue(phone.top() instanceof MainActivity);
        phone.click(R.id.btnGenerateOTP);
        // The first OTP after migration equals the one the old data gives, so the secret came
        // across.
        assertEquals(otp, ((TextView) Phone.dialog().findViewById(R.id.txtOTP)).getText().toString());
    }

    @Test
    public void newPukAfterAWrongOldPuk() throws Exception {
        oldPhone(MAC, 3, 10);
        phone.type(R.id.txtUPin, "1234");
        phone.type(R.id.txtUPuk, "87654321");
        phone.click(R.id.btnUpdate);
        assertEquals("Wrong PUK.", Phone.alert());
        phone.ok();
        // Starting from pukFbz 10, one wrong PUK leaves 9.
        assertEquals("9", phone.text(R.id.txtUPukAttempts));
        phone.click(R.id.cbSetNewPuk);
        // Choosing a new PUK hides the old-PUK attempts panel.
        assertEquals(View.GONE, phone.view(R.id.pnlPukAttempts).getVisibility());
        phone.type(R.id.txtNewUPuk, "11223344");
        phone.type(R.id.txtNewUPukRe, "11223345");
        phone.click(R.id.btnUpdate);
        assertEquals("The PUK and its repetition do not match.", Phone.alert());
        phone.ok();
        phone.type(R.id.txtNewUPukRe, "11223344");
        phone.click(R.id.btnUpdate);
        assertTrue(phone.top() instanceof PinActivity);
        assertTrue(Util.isPUKValid(Phone.app(), "11223344"));
        assertFalse(Util.isPUKValid(Phone.app(), "12345678"));
        // Setting a new PUK resets its counter to 10.
        assertEquals(10, Util.getPUKFbz(Phone.app()));
    }

    @Test
    public void lastWrongOldPukDeactivatesAndLeavesTheNewPuk() throws Exception {
        // With pukFbz 1, a single wrong PUK uses the last attempt: the data is deleted, and the
        // screen offers the new-PUK panel, already checked.
        oldPhone(MAC, 3, 1);
        phone.type(R.id.txtUPin, "1234");
        phone.type(R.id.txtUPuk, "87654321");
        phone.click(R.id.btnUpdate);
        assertEquals("Wrong PUK. No attempts left: the app has been deactivated.", Phone.alert());
        phone.ok();
        assertFalse(Util.existsData(Phone.app()));
        assertEquals(View.VISIBLE, phone.view(R.id.lblUAppDeactivated).getVisibility());
        assertEquals(View.VISIBLE, phone.view(R.id.pnlNewPuk).getVisibility());
        assertTrue(phone.<CheckBox>view(R.id.cbSetNewPuk).isChecked());
    }

    @Test
    public void wrongPinCountsDownThenDeactivates() throws Exception {
        // With pukFbz 0, the new-PUK box starts checked and disabled. The PIN count then goes from
        // 2 to 1 to 0, and the third step deactivates the app and hides the update button.
        oldPhone(MAC, 2, 0);
        assertEquals("2", phone.text(R.id.txtUPinAttempts));
        assertTrue(phone.<CheckBox>view(R.id.cbSetNewPuk).isChecked());
        assertFalse(phone.view(R.id.cbSetNewPuk).isEnabled());
        phone.type(R.id.txtUPin, "4321");
        phone.click(R.id.btnUpdate);
        assertEquals("Wrong PIN.", Phone.alert());
        phone.ok();
        assertEquals("1", phone.text(R.id.txtUPinAttempts));
        phone.type(R.id.txtUPin, "4321");
        phone.click(R.id.btnUpdate);
        assertEquals("Wrong PIN. No attempts left: unlock the app with your PUK.", Phone.alert());
        phone.ok();
        assertFalse(Util.existsData(Phone.app()));
        assertEquals(View.VISIBLE, phone.view(R.id.lblUAppDeactivated).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.btnUpdate).getVisibility());
    }

    @Test
    public void unreadableDataLeadsToCancelAndActivation() throws Exception {
        // Data written for another MAC fails to decode. Cancelling goes to activation and clears
        // both the data and the token number.
        oldPhone("00:11:22:33:44:55", 3, 10);
        assertTrue(Phone.alert().contains("Decode"));
        phone.ok();
        assertTrue(phone.text(R.id.lblUAppCancel).contains(tokenNo));
        phone.click(R.id.btnUpdateCancel);
        assertTrue(phone.top() instanceof ActivationActivity);
        assertFalse(Util.existsData(Phone.app()));
        assertEquals("", Util.getString(PrefKey.TokenNo, ""));
    }

    @Test
    public void failedReportKeepsTheOldDataForARetry() throws Exception {
        oldPhone(MAC, 3, 10);
        // The service URL points at an unreachable port only for the update tap. It is restored in
        // finally so later tests reach the service.
        String url = System.getProperty("otp.service.url");
        System.setProperty("otp.service.url", "https://127.0.0.1:1/service");
        try {
            phone.type(R.id.txtUPin, "1234");
            phone.type(R.id.txtUPuk, "12345678");
            phone.click(R.id.btnUpdate);
        } finally {
            System.setProperty("otp.service.url", url);
        }
        assertTrue(Phone.alert() != null);
        phone.ok();
        // The report failed, so the stored version stays 1.1 and the migration can run again.
        assertEquals("1.1", Util.getString(PrefKey.AppVersion, ""));
        // The fields still hold the PIN and PUK, so a second tap with the working URL completes
        // the migration.
        phone.click(R.id.btnUpdate);
        assertTrue(phone.top() instanceof PinActivity);
    }
}
