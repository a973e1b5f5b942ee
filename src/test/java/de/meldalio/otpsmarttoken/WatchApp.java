package de.meldalio.otpsmarttoken;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.example.andrlib.DHCipher;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.StandInWatch;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Test helper: the companion app on a paired stand-in watch, speaking the app's watch protocol
 * (plain messages, the DH key exchange, encrypted requests and their decrypted answers).
 */
final class WatchApp {
    final StandInWatch watch = StandInWatch.pair("create_otp");
    final DHCipher cipher = new DHCipher();

    /** Sends a plain message from the watch to the app and returns the app's answer. */
    JSONObject send(JSONObject msg) throws Exception {
        watch.sendMessage(Phone.app(), "/create_otp", msg.put("source", "watch").toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        return received();
    }

    /** The next message the app sent to the watch. */
    JSONObject received() throws Exception {
        MessageEvent answer = watch.take(5000);
        if (answer == null || !answer.getPath().equals("/create_otp")) {
            throw new AssertionError("no answer on the watch");
        }
        return new JSONObject(new String(answer.getData(), StandardCharsets.UTF_8));
    }

    /** The key exchange: the watch's public key out, the app's back; returns the app's answer. */
    JSONObject keyExchange() throws Exception {
        JSONObject answer = send(new JSONObject().put("dh_pk", Base64.encodeToString(cipher.getPublicKey().getEncoded(), Base64.DEFAULT)));
        cipher.initSecretKey(Base64.decode(answer.getString("dh_pk"), Base64.DEFAULT));
        return answer;
    }

    /** An encrypted request and its decrypted answer. */
    JSONObject ask(String request) throws Exception {
        JSONObject answer = send(new JSONObject().put("msg", cipher.encrypt(request.getBytes(StandardCharsets.UTF_8))));
        return new JSONObject(cipher.decrypt(answer.getString("msg")));
    }
}
