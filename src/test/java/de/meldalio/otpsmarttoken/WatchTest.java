package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.CheckBox;


import com.example.andrlib.DHCipher;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.StandInWatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/** J14: the watch companion, driven from a paired stand-in watch against an activated token. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final StandInWatch watch = StandInWatch.pair("create_otp");
    private final DHCipher w = new DHCipher();
    private final Phone phone;

    public WatchTest() {
        phone = new Phone();
    }

    @After
    public void unpair() {
        StandInWatch.unpairAll();
    }

    /** Sends a plain message from the watch to the app and returns the app's answer. */
    private JSONObject send(JSONObject msg) throws Exception {
        watch.sendMessage(Phone.app(), "/create_otp", msg.put("source", "watch").toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        return received();
    }

    private JSONObject received() throws Exception {
        MessageEvent answer = watch.take(5000);
        assertNotNull("no answer on the watch", answer);
        assertEquals("/create_otp", answer.getPath());
        return new JSONObject(new String(answer.getData(), StandardCharsets.UTF_8));
    }

    private void keyExchange() throws Exception {
        String pk = Base64.encodeToString(w.getPublicKey().getEncoded(), Base64.DEFAULT);
        JSONObject answer = send(new JSONObject().put("dh_pk", pk));
        assertEquals("watch", answer.getString("source"));
        w.initSecretKey(Base64.decode(answer.getString("dh_pk"), Base64.DEFAULT));
    }

    /** An encrypted request and its decrypted answer. */
    private JSONObject ask(String request) throws Exception {
        JSONObject answer = send(new JSONObject().put("msg", w.encrypt(request.getBytes(StandardCharsets.UTF_8))));
        return new JSONObject(w.decrypt(answer.getString("msg")));
    }

    @Test
    public void watchGetsOtpAfterKeyExchangeAndCodeUsageChanges() throws Exception {
        phone.activate("1234", "12345678");
        keyExchange();
        assertTrue(send(new JSONObject().put("ping", "")).has("ping"));
        assertEquals("ok", ask("{\"data\":\"\"}").getString("data"));
        assertEquals(3, ask("{\"pin_fbz\":\"\"}").getInt("pin_fbz"));
        String otp = ask("{\"otp\":\"\"}").getString("otp");
        assertTrue(otp, otp.matches("\\d{8}"));
        assertNotEquals(otp, ask("{\"otp\":\"\"}").getString("otp"));
        assertTrue(ask("{\"otp\":\"\",\"code\":\"1234\"}").getString("otp").matches("\\d{8}"));
        assertFalse(ask("{\"code_usage\":\"\"}").getBoolean("code_usage"));

        // the user switches code usage on in Settings; Main tells the watch
        phone.menu(R.id.menu_settings);
        phone.click(R.id.cbCodeUsage);
        assertTrue(((CheckBox) phone.view(R.id.cbCodeUsage)).isChecked());
        JSONObject push = received();
        assertEquals("otp", push.getString("source"));
        assertTrue(new JSONObject(w.decrypt(push.getString("msg"))).getBoolean("code_usage"));
    }

    @Test
    public void keyExchangeFirstAndUnknownRequests() throws Exception {
        phone.launch();
        JSONObject early = send(new JSONObject().put("msg", "c2VjcmV0"));
        assertTrue(early.toString(), early.has("no_dh_pk"));
        assertFalse(early.has("msg"));
        assertTrue(early.has("error"));

        keyExchange();
        JSONObject unknown = ask("{\"foo\":\"\"}");
        assertTrue(unknown.toString(), unknown.has("error"));
        assertEquals(2, unknown.length()); // source and error
    }

    @Test
    public void pinCountsDownAndOtpTakesPinAlong() throws Exception {
        phone.activate("1234", "12345678");
        keyExchange();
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
        keyExchange();
        assertEquals("ok", ask("{\"deactivate_app\":\"\"}").getString("deactivate_app"));
        assertFalse(Util.existsData(Phone.app()));
        assertFalse(Util.getBoolean(PrefKey.CodeUsage, false));
        assertEquals("nok", ask("{\"data\":\"\"}").getString("data"));
        assertTrue(ask("{\"otp\":\"\"}").has("no_data"));
    }
}
