package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.google.android.gms.wearable.StandInWatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J14: the watch companion, driven from a paired stand-in watch against an activated token. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final WatchApp watchApp;
    private final Phone phone;

    public WatchTest() {
        phone = new Phone();
        watchApp = new WatchApp();
    }

    @After
    public void unpair() {
        // StandInWatch keeps paired watches in a static map, so without this the watches paired in
        // earlier tests would still be found by capability lookups and would receive pushes.
        StandInWatch.unpairAll();
    }

    private JSONObject send(JSONObject msg) throws Exception {
        return watchApp.send(msg);
    }

    private JSONObject ask(String request) throws Exception {
        return watchApp.ask(request);
    }

    @Test
    public void watchGetsOtpAfterKeyExchangeAndCodeUsageChanges() throws Exception {
        phone.activate("1234", "12345678");
        assertEquals("watch", watchApp.keyExchange().getString("source"));
        assertTrue(send(new JSONObject().put("ping", "")).has("ping"));
        assertEquals("ok", ask("{\"data\":\"\"}").getString("data"));
        // After activation the PIN counter stands at 3. A wrong PIN lowers it and a right one
        // resets it, as pinCountsDownAndOtpTakesPinAlong shows.
        assertEquals(3, ask("{\"pin_fbz\":\"\"}").getInt("pin_fbz"));
        String otp = ask("{\"otp\":\"\"}").getString("otp");
        assertTrue(otp, otp.matches("\\d{8}"));
        // Two OTP requests in a row must not give the same code.
        assertNotEquals(otp, ask("{\"otp\":\"\"}").getString("otp"));
        assertTrue(ask("{\"otp\":\"\",\"code\":\"1234\"}").getString("otp").matches("\\d{8}"));
        assertFalse(ask("{\"code_usage\":\"\"}").getBoolean("code_usage"));

        // the user switches code usage on in Settings; Main tells the watch
        phone.menu(R.id.menu_settings);
        phone.click(R.id.cbCodeUsage);
        assertTrue(((CheckBox) phone.view(R.id.cbCodeUsage)).isChecked());
        // Ticking the checkbox pushes the new code-usage setting to the watch unasked. The message
        // is read with the key agreed in keyExchange().
        JSONObject push = watchApp.received();
        assertEquals("otp", push.getString("source"));
        assertTrue(new JSONObject(watchApp.cipher.decrypt(push.getString("msg"))).getBoolean("code_usage"));
    }

    @Test
    public void keyExchangeFirstAndUnknownRequests() throws Exception {
        phone.launch();
        // This message is sent before any key exchange, so the app answers with no_dh_pk and an
        // error instead of an encrypted msg.
        JSONObject early = send(new JSONObject().put("msg", "c2VjcmV0"));
        assertTrue(early.toString(), early.has("no_dh_pk"));
        assertFalse(early.has("msg"));
        assertTrue(early.has("error"));

        assertEquals("watch", watchApp.keyExchange().getString("source"));
        JSONObject unknown = ask("{\"foo\":\"\"}");
        assertTrue(unknown.toString(), unknown.has("error"));
        // An unknown request gets only the source and the error, with no other keys.
        assertEquals(2, unknown.length()); // source and error
    }

    @Test
    public void pinCountsDownAndOtpTakesPinAlong() throws Exception {
        phone.activate("1234", "12345678");
        assertEquals("watch", watchApp.keyExchange().getString("source"));
        JSONObject wrong = ask("{\"pin\":\"9999\"}");
        assertFalse(wrong.getBoolean("pin"));
        assertEquals(2, wrong.getInt("pin_fbz"));
        assertEquals(2, Util.getPINFbz(Phone.app()));
        JSONObject right = ask("{\"pin\":\"1234\"}");
        assertTrue(right.getBoolean("pin"));
        assertEquals(3, right.getInt("pin_fbz"));

        // without a PIN in memory (app restarted, nobody logged in) the watch sends it with the request
        Util.setCurrentPIN(null);
        Util.setCurrentPUK(null);
        JSONObject noPin = ask("{\"otp\":\"\"}");
        assertEquals("", noPin.getString("otp"));
        assertTrue(noPin.has("error"));
        assertTrue(ask("{\"otp\":\"\",\"pin_with_otp\":\"1234\"}").getString("otp").matches("\\d{8}"));

        // The right PIN at the step above set the counter back to 3, so three wrong PINs give 2, 1
        // and 0. After that even "1234" is refused, while the PUK counter stays at 10.
        for (int left = 2; left >= 0; left--) {
            assertEquals(left, ask("{\"pin\":\"0000\"}").getInt("pin_fbz"));
        }
        JSONObject locked = ask("{\"pin\":\"1234\"}");
        assertFalse(locked.getBoolean("pin"));
        assertTrue(locked.has("error"));
        assertEquals(10, ask("{\"puk_fbz\":\"\"}").getInt("puk_fbz"));
    }

    @Test
    public void deactivateAppDeletesDataAndSettings() throws Exception {
        phone.activate("1234", "12345678");
        Util.putBoolean(PrefKey.CodeUsage, true);
        assertEquals("watch", watchApp.keyExchange().getString("source"));
        assertEquals("ok", ask("{\"deactivate_app\":\"\"}").getString("deactivate_app"));
        // Deactivation removes the token data and resets the CodeUsage preference to false. After
        // that, data answers "nok" and otp answers no_data.
        assertFalse(Util.existsData(Phone.app()));
        assertFalse(Util.getBoolean(PrefKey.CodeUsage, false));
        assertEquals("nok", ask("{\"data\":\"\"}").getString("data"));
        assertTrue(ask("{\"otp\":\"\"}").has("no_data"));
    }
}
