/*
 * Drives the app through the Phone helper against the activation server that Phone.server starts.
 * One test activates with a code the server issued and checks that Main shows a token number the
 * server registered. Another walks the Activation screen's checks one field at a time, two cover
 * the re-initialisation screen, and the last changes the reported app version, model and stored OS
 * version between restarts to see when the stored versions move. Each new Phone clears the app's
 * static state, while files and settings stay within a test.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Transport;
import de.meldalio.util.Util;

/** J2 activation, J3 re-initialisation and J13 version report against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {

    /**
     * Resolves a string resource through the application, so the expected alert texts follow the
     * locale in use instead of being copied into the test.
     */
    private static String str(int id) {
        return Phone.app().getString(id);
    }

    /** Presses Enter in a field, as a hardware keyboard does. */
    private static void enter(Phone phone, int id) {
        View field = phone.view(id);
        // Both the down and the up event are sent, as a real key press delivers them; settle then
        // lets the checks, dialogs and any background work the key started finish before the
        // caller reads the alert.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        phone.settle();
    }

    @Test
    public void j2IssuedCodeActivatesAndMainShowsTheServersTokenNumber() {
        Phone phone = new Phone();
        phone.launch();
        String code = Phone.server().issueCode();
        phone.type(R.id.txtActivationCode, code);
        phone.type(R.id.txtEmail, "me@example.org");
        phone.type(R.id.txtPin, "1234");
        phone.type(R.id.txtPinRe, "1234");
        phone.type(R.id.txtPuk, "12345678");
        phone.type(R.id.txtPukRe, "12345678");
        phone.click(R.id.btnActivate);
        // The top screen is paused, stopped and resumed before the alert is read; the success
        // alert is still expected afterwards, so it has to survive that round trip.
        phone.awayAndBack();
        assertEquals(str(R.string.actv_successful), Phone.alert());
        phone.ok();
        assertTrue(phone.top() instanceof MainActivity);
        String token = phone.text(R.id.txtTokenNo);
        // The number shown on Main is looked up on the server; a non-null version record proves
        // the activation registered exactly that number.
        assertNotNull("the server registered the number shown", Phone.server().tokenVersions(token));
        assertTrue(Phone.server().codeUsed(code));
    }

    /**
     * Enter in the last field runs the checks; filling the fields one by one meets each check in the
     * code's order (mismatches only after every field passed), then a refused code shows error (2)
     * and leaves neither data files nor settings.
     */
    @Test
    public void j2ChecksRunInOrderAndARefusedCodeLeavesNoData() {
        Phone phone = new Phone();
        phone.launch();
        // Each row is {field to type into, or 0 for none; text typed; string resource expected}.
        // The rows build on each other: each one clears the previous failure and exposes the next
        // check. For example, after "123" fails the PIN length check, typing 1234 leaves txtPinRe
        // empty and gives err_pin_retype. The PIN and PUK repeats are only corrected in the last
        // two rows, so the mismatch checks show only once every field is filled. NOTISSUED1 was
        // not obtained from issueCode, so the final row is refused by the server.
        Object[][] steps = {
            {0, "", R.string.err_actv_code_empty},
            {R.id.txtActivationCode, "NOTISSUED1", R.string.err_email_empty},
            {R.id.txtEmail, "me@example.org", R.string.err_pin_empty},
            {R.id.txtPin, "123", R.string.err_pin_length},
            {R.id.txtPin, "1234", R.string.err_pin_retype},
            {R.id.txtPinRe, "1235", R.string.err_puk_empty},
            {R.id.txtPuk, "1234567", R.string.err_puk_length},
            {R.id.txtPuk, "12345678", R.string.err_puk_retype},
            {R.id.txtPukRe, "12345679", R.string.err_pin_check},
            {R.id.txtPinRe, "1234", R.string.err_puk_check},
            {R.id.txtPukRe, "12345678", R.string.err_actv_failed},
        };
        for (Object[] step : steps) {
            if ((int) step[0] != 0) {
                phone.type((int) step[0], (String) step[1]);
            }
            // Enter goes to txtPukRe every round, whatever field was just typed, so the whole form
            // is checked from the last field.
            enter(phone, R.id.txtPukRe);
            // Only the server refusal carries a suffix: the err_actv_failed text followed directly
            // by "(2)".
            String expected = str((int) step[2]) + ((int) step[2] == R.string.err_actv_failed ? "(2)" : "");
            assertEquals(expected, Phone.alert());
            phone.ok();
        }
        assertTrue(phone.top() instanceof ActivationActivity);
        // list() returns null when the directory does not exist; that counts as no files.
        String[] files = Phone.app().getFilesDir().list();
        assertEquals(0, files == null ? 0 : files.length);
        // Only keys starting with "dlg" may remain after the refusal; any other key fails the test
        // and its name is shown.
        for (String key : Util.getSharedPreferences().getAll().keySet()) {
            assertTrue("setting left: " + key, key.startsWith("dlg"));
        }
    }

    @Test
    public void j3ReinitWithAKnownTokenGetsANewCodeAndClosesTheScreen() throws Exception {
        // Activates through Transport directly, without the UI, so that the server knows a token;
        // the returned token number is what the reinit screen is given later.
        String token = Transport.activate(Phone.server().issueCode(), "AB".repeat(40), "1.3", "15", "phone", "me@example.org", "en");
        Phone phone = new Phone();
        phone.launch();
        phone.click(R.id.btnReinit);
        assertTrue(phone.top() instanceof ReinitActivity);
        // Only the part from index 4 onward is typed, so the screen takes the token number without
        // its first four characters.
        phone.type(R.id.txtTokenNo, token.substring(4));
        phone.type(R.id.txtEmail, "me@example.org");
        phone.click(R.id.btnReinit);
        assertEquals(str(R.string.reinit_successful), Phone.alert());
        // A reinit code now stored for the token proves that the request reached the server.
        assertNotNull(Phone.server().reinitCode(token));
        phone.ok();
        // Confirming the success dialog finishes the reinit screen, and the Activation screen
        // below it returns.
        assertTrue(phone.top() instanceof ActivationActivity);
    }

    /** Empty token number, then empty e-mail, then (Enter in the e-mail field) an unknown token. */
    @Test
    public void j3ReinitChecksItsFieldsAndShowsARefusal() {
        Phone phone = new Phone();
        phone.launch();
        phone.click(R.id.btnReinit);
        // The token number field masks its input.
        assertTrue(((TextView) phone.view(R.id.txtTokenNo)).getTransformationMethod() instanceof PasswordTransformationMethod);
        phone.click(R.id.btnReinit);
        assertEquals(str(R.string.err_reinit_tokenno), Phone.alert());
        phone.ok();
        phone.type(R.id.txtTokenNo, "99999999");
        phone.click(R.id.btnReinit);
        assertEquals(str(R.string.err_reinit_email), Phone.alert());
        phone.ok();
        phone.type(R.id.txtEmail, "me@example.org");
        // Enter in the e-mail field submits the form as the button does.
        enter(phone, R.id.txtEmail);
        // The refusal shows the HTTP status: the unknown token gets 404, which the message reports
        // as "(RespCode != 200(404))".
        assertEquals(str(R.string.err_reinit_failed) + "(RespCode != 200(404))", Phone.alert());
        phone.ok();
        assertTrue(phone.top() instanceof ReinitActivity);
    }

    static void appVersion(String name) {
        // Overwrites the versionName that Robolectric's package manager reports for the app, so
        // code reading the installed version sees the given name.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName()).versionName = name;
    }

    /** The app is started again and the user logs in: Main resumes. */
    private static void restartAndLogin() {
        // A fresh Phone drops the in-memory login, so launch routes to the PIN screen and the PIN
        // 1234 set at activation has to be typed again.
        Phone phone = new Phone();
        phone.launch();
        phone.type(R.id.txtPin, "1234");
        phone.click(R.id.btnLogin);
        assertTrue(phone.top() instanceof MainActivity);
    }

    /**
     * Activated as 1.2, the app is updated to 1.3: Main's resume reports it. A refused report (the
     * server can't match the hash) leaves the stored 1.2, so the next resume reports again. An OS
     * update from 9 is reported too.
     */
    @Test
    public void j13UpdatedVersionIsReportedAndStoredOnlyOnceTheServerTookIt() {
        appVersion("1.2");
        new Phone().activate("1234", "12345678");
        String token = Util.getString(PrefKey.TokenNo, "");
        String versions = Phone.server().tokenVersions(token);
        // The server keeps the versions as one string that begins with the app version and a '/'.
        assertTrue(versions.startsWith("1.2/"));
        appVersion("1.3");
        String model = Build.MODEL;
        // A changed model is what makes the first report after the update get refused.
        ShadowBuild.setModel("another model");
        restartAndLogin();
        // A MainActivity log entry marks the finished report attempt; only then is it checked that
        // neither the stored version nor the server's record moved.
        assertTrue(Phone.await(() -> !ShadowLog.getLogsForTag("MainActivity").isEmpty()));
        assertEquals("1.2", Util.getString(PrefKey.AppVersion, ""));
        assertEquals(versions, Phone.server().tokenVersions(token));
        // Restoring the model lets the next report go through.
        ShadowBuild.setModel(model);
        restartAndLogin();
        assertTrue(Phone.await(() -> Phone.server().tokenVersions(token).startsWith("1.3/")));
        assertTrue(Phone.await(() -> "1.3".equals(Util.getString(PrefKey.AppVersion, ""))));
        // Storing "9" makes the stored OS version differ from Robolectric's Build.VERSION.RELEASE,
        // so the next resume reports it and stores the current release.
        Util.putString(PrefKey.OSVersion, "9");
        restartAndLogin();
        assertTrue(Phone.await(() -> Build.VERSION.RELEASE.equals(Util.getString(PrefKey.OSVersion, ""))));
    }
}
