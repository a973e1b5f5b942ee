package de.meldalio.otpsmarttoken;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import androidkeystore.AndroidKeyStoreProvider;
import de.meldalio.util.FingerprintUtil;
import de.meldalio.util.Util;
import otpserver.ActivationServer;

/**
 * Test helper that plays the phone around the app under Robolectric: the launcher, the activity
 * stack (starts, finishes, results, returning screens), the services the app starts, and the
 * user's taps on views and dialogs. The stand-in activation server runs for the whole JVM.
 */
final class Phone {
    private static ActivationServer server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    final List<Service> services = new ArrayList<>();

    /** The stand-in activation server, started once; the app's service URL points at it. */
    static synchronized ActivationServer server() {
        if (server == null) {
            try {
                server = ActivationServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("otp.service.url", server.serviceUrl());
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        }
        return server;
    }

    /** A new phone: the app's process-wide state starts empty, as after an install. */
    Phone() {
        server();
        clearStatics(Util.class, "appData", "otpKeys", "cipher", "sCurrentPIN", "sCurrentPUK", "bCurrentBaseKey", "tokenNo");
        clearStatics(GUIHelper.class, "dialog", "progressDialog", "handler");
        clearStatics(ConnectionService.class, "dhCiph", "connectedNodes", "sourceNodeId");
        // the JVM-wide LocalBroadcastManager would still hold the receivers of earlier tests' services
        clearStatics(LocalBroadcastManager.class, "mInstance");
        Util.setLoginMode(Util.LoginMode.PASSWORD);
        FingerprintUtil.getInstance().setFingerprintAuthSuccessfully(false);
    }

    /**
     * The phone's fingerprint parts, as a phone with a finger enrolled has them: its key store (the
     * stand-in provider), the sensor with one finger, a screen lock and the granted permission.
     * Returns the sensor, whose authenticationSucceeds/Fails plays a finger.
     */
    static ShadowFingerprintManager fingerprintSensor() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    private static void clearStatics(Class<?> cls, String... names) {
        try {
            for (String name : names) {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app started anew: its process state is gone, its files and settings stay; launched. */
    static Phone restart() {
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }

    /** Taps the launcher icon: StartActivity, its splash time, then the screen it routes to. */
    Activity launch() {
        return open(new Intent(app(), StartActivity.class));
    }

    /**
     * Activates the app as a user does: the Activation screen, reached from the launcher, filled
     * with a code the server issued, then the success dialog confirmed; lands on Main.
     */
    Activity activate(String pin, String puk) {
        launch();
        type(R.id.txtActivationCode, server().issueCode());
        type(R.id.txtEmail, "user@example.org");
        type(R.id.txtPin, pin);
        type(R.id.txtPinRe, pin);
        type(R.id.txtPuk, puk);
        type(R.id.txtPukRe, puk);
        click(R.id.btnActivate);
        ok();
        return top();
    }

    /** Starts a screen as the top of the stack and settles. */
    Activity open(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the app run: main-looper work, background threads behind a progress dialog, delays. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                if (!busy()) {
                    break;
                }
                sleep(20);
            } while (System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            follow();
        }
    }

    private static boolean busy() {
        return GUIHelper.getProgressDialog() != null && GUIHelper.getProgressDialog().isShowing();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits (idling the main looper) until the condition holds; false after the time-out. */
    static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        return true;
    }

    /** Plays the activity manager: new starts, started services, finished screens. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                startService(service);
            }
            Activity top = top();
            ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                push(next.intent, next.requestCode);
                changed = true;
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(Intent intent, int requestCode) {
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requestCodes.add(requestCode);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        Activity finished = controller.get();
        boolean wasTop = index == stack.size();
        controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            Activity below = top();
            if (requestCode >= 0) {
                shadowOf(below).receiveResult(new Intent(app(), finished.getClass()),
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The Home key and back to the app: the top screen is paused and stopped, then comes back. */
    void awayAndBack() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle();
    }

    /** Presses the phone's Back key on the top screen. */
    void back() {
        top().onBackPressed();
        settle();
    }

    // ----- the user's hands -----

    <T extends View> T view(int id) {
        T view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Picks an options-menu item of the top screen. */
    void menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        settle();
    }

    /** The newest dialog still on screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the alert on screen, or null when none shows. */
    static String alert() {
        Dialog dialog = dialog();
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** Confirms the alert on screen: its OK (positive or neutral) button. */
    void ok() {
        AlertDialog alert = (AlertDialog) dialog();
        if (alert == null) {
            throw new AssertionError("no dialog on " + top().getClass().getSimpleName());
        }
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            button = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
        button.performClick();
        settle();
    }
}
