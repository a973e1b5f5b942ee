/*
 * Runs as a started Android service that answers JSON requests arriving by local broadcast, each
 * one prefixed with a node id, and sends each reply back on a Wearable message path through
 * SenderThread. onCreate starts a lookup of reachable nodes with the create_otp capability and
 * registers Receiver. Receiver splits the node id from the JSON, passes the JSON to
 * createResponseMessage and hands the reply to a new SenderThread. createResponseMessage runs a
 * public-key exchange (DH_PK) through DHCipher, then decrypts incoming MSG envelopes and encrypts
 * replies with the shared cipher. The cipher, the last sender node id and the node set are static,
 * so every request shares them, and so does the static sendMessage, which pushes updates to that
 * same node.
 */
package de.meldalio.otpsmarttoken;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.andrlib.DHCipher;
import com.example.andrlib.DHCipherException;
import com.example.andrlib.RequestType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import de.meldalio.util.DataException;
import de.meldalio.util.NoDataException;
import de.meldalio.util.OTPException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.SenderThread;
import de.meldalio.util.Util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static de.meldalio.util.Util.isNullOrEmpty;

public class ConnectionService extends Service
{
    public ConnectionService() {
    }

    /**
     * Returns null so the service cannot be bound; it works only while started, and all requests
     * reach it through the registered broadcast receiver.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final static String TAG = "CONN_SERVICE";
    /**
     * Wearable message path given to every SenderThread, both for replies and for the pushes from
     * sendMessage.
     */
    private final static String MESSAGE_PATH = "/create_otp";
    /**
     * Capability name that setupCapability looks up with FILTER_REACHABLE to fill connectedNodes.
     */
    private final static String CREATE_OTP_NAME = "create_otp";
    /**
     * Broadcast action the Receiver is registered for; the intent must carry the request in its
     * "message" extra.
     */
    private final static String MESSAGE_ACTION_NAME = "de.otp.main.CreateOtp";
    /**
     * Id of the node that sent the most recent request. It is static so the static sendMessage
     * targets it too, and it stays null until the first request arrives.
     */
    private static String sourceNodeId;

    /**
     * Cipher shared by every request. Each DH_PK request with a non-empty key replaces it, and it
     * decrypts MSG envelopes and encrypts replies once initialized. While it is null or
     * uninitialized, replies go out in clear.
     */
    private static DHCipher dhCiph = null;
    /**
     * Nodes reported by the last successful capability lookup; null until that asynchronous lookup
     * completes.
     */
    private static Set<Node> connectedNodes;

    /**
     * Set in onCreate; createResponseMessage falls back to getApplicationContext if it is still
     * null.
     */
    private Context appCtx = null;

    private Receiver messageReceiver;

    @Override
    public void onCreate()  {
        super.onCreate();

        // On API level 26 and later a notification must be posted on an existing channel, so the
        // channel is created first and then used for the foreground notification with id 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "otp_smarttoken_channel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "OTP SmartTokenChannel", NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(1, notification);
        }

        this.appCtx = this.getApplicationContext();

        IntentFilter messageFilter = new IntentFilter(MESSAGE_ACTION_NAME);
        messageReceiver = new Receiver();

        // The lookup only starts here and finishes later in a listener, so requests can arrive
        // while connectedNodes is still null.
        setupCapability();

        // Registered through the application context's LocalBroadcastManager, the same instance
        // onDestroy unregisters from.
        LocalBroadcastManager.getInstance(this.appCtx).registerReceiver(messageReceiver, messageFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this.appCtx).unregisterReceiver(messageReceiver);
    }

    /**
     * Asks the Wearable capability client for reachable nodes that offer CREATE_OTP_NAME. On
     * success the node set is stored, and a null result leaves the previous value in place. On
     * failure the exception message is logged and the service stops itself.
     */
    private void setupCapability() {
        CapabilityClient capClient = Wearable.getCapabilityClient(this.appCtx);
        Task<CapabilityInfo> capInfoTask = capClient.getCapability(CREATE_OTP_NAME, CapabilityClient.FILTER_REACHABLE);
        capInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(@NonNull Task<CapabilityInfo> task) {
                Log.d(TAG, "SetupCapability(complete, successful): " +
                        task.isComplete() + ", " + task.isSuccessful());

                if (task.isSuccessful()) {
                    CapabilityInfo capInfo = task.getResult();
                    if(capInfo != null) {
                        connectedNodes = capInfo.getNodes();
                    }
                }
                else {
                    Log.e(TAG, task.getException().getMessage() + "; Wear OS by Google ist nicht installliert.");
                    stopSelf();
                }
            }
        });
    }

    /**
     * Builds the reply JSON for one request. The optional SOURCE value is copied into the reply,
     * and a MSG envelope is first decrypted with dhCiph so that its content replaces the request.
     * Exactly one branch then runs, chosen by the first key found in this order: PING, DH_PK,
     * DATA, PIN_FBZ, PUK_FBZ, PIN, PUK, OTP, CODE_USAGE, DEACTIVATE_APP. So a request that holds
     * both PIN and OTP is handled as a PIN check. Malformed JSON or a cipher failure escapes as an
     * exception.
     */
    private String createResponseMessage(String jsonStr) throws JSONException, DHCipherException  {
        if (appCtx == null)
            appCtx = getApplicationContext();

        JSONObject msgJObj = new JSONObject(jsonStr);
        JSONObject exchMsgJObj = new JSONObject();
        String srcStr = "";

        if (msgJObj.has(RequestType.SOURCE.getValue())) {
            srcStr = msgJObj.getString(RequestType.SOURCE.getValue());
        }

        // An empty source is left out of the reply rather than sent as an empty string.
        if (!isNullOrEmpty(srcStr)) {
            exchMsgJObj.put(RequestType.SOURCE.getValue(), srcStr);
        }

        if (msgJObj.has(RequestType.MSG.getValue())) {
            // An encrypted request cannot be read without an initialized cipher, so the reply goes
            // back unencrypted and flagged with NO_DH_PK. This early return also skips the
            // encryption step at the end.
            if (dhCiph == null || !dhCiph.isInitialized()) {
                exchMsgJObj.put(RequestType.NO_DH_PK.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_init_enc));
                return exchMsgJObj.toString();
            }

            String decMsgStr = dhCiph.decrypt(msgJObj.getString(RequestType.MSG.getValue()));
            // From here on msgJObj holds the decrypted request, so the key checks below and the
            // final encryption test see the inner message, not the envelope.
            msgJObj = new JSONObject(decMsgStr);
        }

        if (msgJObj.has(RequestType.PING.getValue())) {
            // The reply echoes jsonStr, the raw request as received, which includes any encrypted
            // envelope rather than its decrypted form.
            exchMsgJObj.put(RequestType.PING.getValue(), jsonStr);
        }
        else if (msgJObj.has(RequestType.DH_PK.getValue())) {
            try {
                String pubKeyBase64Str = msgJObj.getString(RequestType.DH_PK.getValue());

                if (isNullOrEmpty(pubKeyBase64Str)) {
                    throw new InvalidKeyException(getString(R.string.err_cs_no_pk));
                }

                // A fresh cipher replaces the shared one before initialization, so the earlier
                // shared key is dropped even when this exchange then fails.
                dhCiph = new DHCipher();

                // The peer's public key arrives Base64 encoded; once the shared key is derived,
                // the service's own public key goes back Base64 encoded in the same DH_PK field.
                dhCiph.initSecretKey(Base64.decode(pubKeyBase64Str, Base64.DEFAULT));
                String encPublicKeyStr = Base64.encodeToString(dhCiph.getPublicKey().getEncoded(), Base64.DEFAULT);

                exchMsgJObj.put(RequestType.DH_PK.getValue(), encPublicKeyStr);
            } catch (DHCipherException | InvalidKeyException ex) {
                exchMsgJObj.put(RequestType.DH_PK.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_init) + ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.DATA.getValue())) {
            try {
                // Reports only whether stored token data exists: "ok", "nok" together with
                // err_cs_not_actv, or "err" when reading fails.
                if (Util.existsData(appCtx)) {
                    exchMsgJObj.put(RequestType.DATA.getValue(), "ok");
                }
                else {
                    exchMsgJObj.put(RequestType.DATA.getValue(), "nok");
                    exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_not_actv));
                }
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.DATA.getValue(), "err");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.PIN_FBZ.getValue())) {
            // The counter field carries -1 for a DataException and -2 for an IOException, which
            // keeps these apart from a real count; missing data is reported under NO_DATA instead.
            try {
                if (!Util.existsData(appCtx)) {
                    throw new NoDataException(getString(R.string.err_cs_no_data));
                }

                int pinFbz = Util.getPINFbz(appCtx);

                exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), pinFbz);
            } catch (DataException ex) {
                exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), -1);
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage() +
                        "(" + ex.getErrorType() + ")");
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), -2);
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            } catch (NoDataException ex) {
                exchMsgJObj.put(RequestType.NO_DATA.getValue(), ex.getMessage());
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.PUK_FBZ.getValue())) {
            // Same result codes as the PIN_FBZ branch, read from the PUK counter.
            try {
                if (!Util.existsData(appCtx)) {
                    throw new NoDataException(getString(R.string.err_cs_no_data));
                }

                int pukFbz = Util.getPUKFbz(appCtx);

                exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), pukFbz);
            } catch (DataException ex) {
                exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), -1);
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage() +
                        "(" + ex.getErrorType() + ")");
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), -2);
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            } catch (NoDataException ex) {
                exchMsgJObj.put(RequestType.NO_DATA.getValue(), ex.getMessage());
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.PIN.getValue())) {
            // The stored PIN counter acts as a count of remaining tries. An empty PIN is rejected
            // without using a try, and a counter below 1 blocks the check entirely. A correct PIN
            // resets the counter to 3 and caches the PIN through Util.setCurrentPIN; a wrong one
            // lowers it by one. Example: starting from 3, three wrong tries store 2, 1 and then 0,
            // and every later request fails the counter test without the PIN being checked.
            try {
                if (!Util.existsData(appCtx)) {
                    throw new NoDataException(getString(R.string.err_cs_no_data));
                }

                String pin = msgJObj.getString(RequestType.PIN.getValue());
                int pinFbz = Util.getPINFbz(appCtx);

                if (isNullOrEmpty(pin)) {
                    exchMsgJObj.put(RequestType.PIN.getValue(), false);
                    exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), pinFbz);
                    exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_pin_empty));
                }
                else if (pinFbz < 1) {
                    exchMsgJObj.put(RequestType.PIN.getValue(), false);
                    exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), pinFbz);
                    exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_pin_fbz_invalid));
                }
                else if (Util.isPINValid(appCtx, pin)) {
                    Util.setPINFbz(appCtx, 3);
                    Util.setCurrentPIN(pin);

                    // The counter is read back after the reset, so the reply reports the stored
                    // value rather than the literal 3.
                    pinFbz = Util.getPINFbz(appCtx);

                    exchMsgJObj.put(RequestType.PIN.getValue(), true);
                    exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), pinFbz);
                }
                else {
                    // The lowered count is saved before the reply is built, so the failed try is
                    // counted even if no reply is ever sent.
                    pinFbz--;
                    Util.setPINFbz(appCtx, pinFbz);

                    exchMsgJObj.put(RequestType.PIN.getValue(), false);
                    exchMsgJObj.put(RequestType.PIN_FBZ.getValue(), pinFbz);
                }
            } catch (DataException ex) {
                // On a storage error the PIN field is an empty string instead of a boolean, and no
                // counter is sent.
                exchMsgJObj.put(RequestType.PIN.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage() +
                        "(" + ex.getErrorType() + ")");
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.PIN.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            } catch (NoDataException ex) {
                exchMsgJObj.put(RequestType.NO_DATA.getValue(), ex.getMessage());
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.PUK.getValue())) {
            // Mirrors the PIN branch on the PUK counter, which a correct PUK resets to 10; this
            // branch does not change the PIN counter.
            try {
                if (!Util.existsData(appCtx)) {
                    throw new NoDataException(getString(R.string.err_cs_no_data));
                }

                String puk = msgJObj.getString(RequestType.PUK.getValue());
                int pukFbz = Util.getPUKFbz(appCtx);

                if (isNullOrEmpty(puk)) {
                    exchMsgJObj.put(RequestType.PUK.getValue(), false);
                    exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), pukFbz);
                    exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_puk_empty));
                }
                else if (pukFbz < 1) {
                    exchMsgJObj.put(RequestType.PUK.getValue(), false);
                    exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), pukFbz);
                    exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_puk_fbz_invalid));
                }
                else if (Util.isPUKValid(appCtx, puk)) {
                    Util.setPUKFbz(appCtx, 10);
                    Util.setCurrentPUK(puk);

                    pukFbz = Util.getPUKFbz(appCtx);

                    exchMsgJObj.put(RequestType.PUK.getValue(), true);
                    exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), pukFbz);
                }
                else {
                    pukFbz--;
                    Util.setPUKFbz(appCtx, pukFbz);

                    exchMsgJObj.put(RequestType.PUK.getValue(), false);
                    exchMsgJObj.put(RequestType.PUK_FBZ.getValue(), pukFbz);
                }
            } catch (DataException ex) {
                exchMsgJObj.put(RequestType.PUK.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage() +
                        "(" + ex.getErrorType() + ")");
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.PUK.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            } catch (NoDataException ex) {
                exchMsgJObj.put(RequestType.NO_DATA.getValue(), ex.getMessage());
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.OTP.getValue())) {
            try {
                if (!Util.existsData(appCtx)) {
                    throw new NoDataException(getString(R.string.err_cs_no_data));
                }

                // A PIN or PUK sent along with the OTP request is cached through
                // Util.setCurrentPIN or setCurrentPUK before generation, with no check and no
                // counter change here.
                if (msgJObj.has(RequestType.PIN_WITH_OTP.getValue())) {
                    String pin = msgJObj.getString(RequestType.PIN_WITH_OTP.getValue());

                    Util.setCurrentPIN(pin);
                }
                if (msgJObj.has(RequestType.PUK_WITH_OTP.getValue())) {
                    String puk = msgJObj.getString(RequestType.PUK_WITH_OTP.getValue());

                    Util.setCurrentPUK(puk);
                }

                String codeStr = "";
                String otpStr = "";

                if (msgJObj.has(RequestType.CODE.getValue())) {
                    codeStr = msgJObj.getString(RequestType.CODE.getValue());
                }

                // A missing or empty CODE makes getOTP run with null rather than with an empty
                // string.
                if (isNullOrEmpty(codeStr))
                    otpStr = Util.getOTP(appCtx, null);
                else
                    otpStr = Util.getOTP(appCtx, codeStr);

                exchMsgJObj.put(RequestType.OTP.getValue(), otpStr);
            } catch (DataException ex) {
                exchMsgJObj.put(RequestType.OTP.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_data) +
                        ex.getMessage() + "(" + ex.getErrorType() + ")");
            } catch (OTPException ex) {
                exchMsgJObj.put(RequestType.OTP.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_otp) +
                        ex.getMessage());
            } catch (IOException ex) {
                exchMsgJObj.put(RequestType.OTP.getValue(), "");
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            } catch (NoDataException ex) {
                exchMsgJObj.put(RequestType.NO_DATA.getValue(), ex.getMessage());
                exchMsgJObj.put(RequestType.ERROR.getValue(), ex.getMessage());
            }
        }
        else if (msgJObj.has(RequestType.CODE_USAGE.getValue())) {
            // Answers from the stored CodeUsage preference, with false passed as the default.
            boolean codeUsage = Util.getBoolean(PrefKey.CodeUsage, false);

            exchMsgJObj.put(RequestType.CODE_USAGE.getValue(), codeUsage);
        }
        else if (msgJObj.has(RequestType.DEACTIVATE_APP.getValue())) {
            // Removes stored data and settings, clears the app status and marks the app not
            // activated, then replies "ok".
            Util.deleteData(appCtx);
            Util.deleteSettings();
            Util.setAppStatus("");
            Util.putBoolean(PrefKey.Activated, false);

            exchMsgJObj.put(RequestType.DEACTIVATE_APP.getValue(), "ok");
        }
        else {
            // An unknown request type still gets a reply, carrying only the error and the source.
            exchMsgJObj.put(RequestType.ERROR.getValue(), getString(R.string.err_cs_msg_type_invalid));
        }

        // Once a cipher is initialized, every reply except PING and DH_PK is encrypted into MSG,
        // leaving only SOURCE readable. DH_PK must be excluded because the branch above has just
        // initialized the cipher, and encrypting the reply would hide the public key the peer
        // needs to derive the same key.
        if (!msgJObj.has(RequestType.PING.getValue()) &&
                !msgJObj.has(RequestType.DH_PK.getValue()) &&
                dhCiph != null && dhCiph.isInitialized()) {
            JSONObject encMsgJObj = new JSONObject();
            if (!isNullOrEmpty(srcStr)) {
                encMsgJObj.put(RequestType.SOURCE.getValue(), srcStr);
            }

            String encMsgStr = dhCiph.encrypt(exchMsgJObj.toString().getBytes());

            encMsgJObj.put(RequestType.MSG.getValue(), encMsgStr);
            exchMsgJObj = encMsgJObj;
        }

        return exchMsgJObj.toString();
    }

    /**
     * Handles each local broadcast carrying one request; an empty message or one without '#' is
     * dropped without a reply.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgStr = intent.getStringExtra("message");

            if (isNullOrEmpty(msgStr))
                return;

            // message format: <sourceNodeId>#<json>
            int idx = msgStr.indexOf('#');
            if (idx < 0)
                return;

            // idx++ takes the id before '#' and then moves idx past it: "n1#{...}" gives id "n1"
            // and JSON from index 3. The id is stored in the static field before the reply is
            // built, so sendMessage targets this node from now on.
            sourceNodeId = msgStr.substring(0, idx++);

            Log.d(TAG, "sourceNodeId: " + sourceNodeId);

            try {
                String jsonStr = createResponseMessage(msgStr.substring(idx));

                new SenderThread(context, MESSAGE_PATH, jsonStr, sourceNodeId, connectedNodes).start();
            } catch (JSONException | DHCipherException ex) {
                Log.e(TAG, "createResponseMessage", ex);
            }
        }
    }

    /**
     * Pushes an unsolicited message to the node of the last request. The envelope always carries
     * SOURCE "otp", and the payload goes into MSG only when a cipher is initialized; otherwise
     * only the source is sent. Only CODE_USAGE puts a value into the payload, and any other type
     * sends an encrypted empty object.
     */
    public static void sendMessage(Context context, RequestType type) {
        try {
            JSONObject exchMsgJObj = new JSONObject();

            exchMsgJObj.put(RequestType.SOURCE.getValue(), "otp");
            JSONObject userDataJObj = new JSONObject();

            if (type == RequestType.CODE_USAGE) {
                boolean codeUsage = Util.getBoolean(PrefKey.CodeUsage, false);
                userDataJObj.put(RequestType.CODE_USAGE.getValue(), codeUsage);
            }

            if (dhCiph != null && dhCiph.isInitialized()) {
                String userDataStr = dhCiph.encrypt(userDataJObj.toString().getBytes());

                exchMsgJObj.put(RequestType.MSG.getValue(), userDataStr);
            }

            // sourceNodeId and connectedNodes hold whatever the last request and the last
            // capability lookup left, and either may still be null.
            new SenderThread(context, MESSAGE_PATH, exchMsgJObj.toString(), sourceNodeId, connectedNodes).start();
        } catch (JSONException | DHCipherException ex) {
            Log.e(TAG, "sendMessage", ex);
        }
    }
}
