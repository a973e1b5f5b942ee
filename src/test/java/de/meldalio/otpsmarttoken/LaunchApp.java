package de.meldalio.otpsmarttoken;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import otpserver.ActivationServer;

/**
 * The app's start, as the README runs it (not part of the test suite): the launcher opens
 * StartActivity, the app routes to its screen, optional user steps run on it, and the screen it
 * lands on is printed and saved as target/screen.png.
 * Steps (-Dsteps, separated by ';'): {@code id=text} types into a field, {@code click=id} taps a
 * view, {@code menu=id} picks a menu item, {@code ok} confirms the dialog on screen, {@code finger}
 * lays a recognised finger on the sensor, {@code watch=json} sends a request from the paired
 * stand-in watch (after the key exchange) and prints the answer, {@code restart} starts the app
 * anew on the data it keeps; ISSUED stands
 * for the activation code the server issued for this run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Phone phone = new Phone();
        ShadowFingerprintManager sensor = Phone.fingerprintSensor();
        WatchApp watchApp = new WatchApp();
        ActivationServer server = Phone.server();
        String code = server.issueCode();
        System.out.println("Activation server: " + server.serviceUrl() + ", activation code: " + code);
        phone.launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim().replace("ISSUED", code);
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("step: " + step);
            if (step.equals("restart")) {
                phone = Phone.restart();
            } else if (step.equals("ok")) {
                phone.ok();
            } else if (step.equals("finger")) {
                sensor.authenticationSucceeds();
                phone.settle();
            } else if (step.startsWith("watch=")) {
                if (!watchApp.cipher.isInitialized()) {
                    System.out.println("watch key exchange: " + watchApp.keyExchange().has("dh_pk"));
                }
                System.out.println("watch got: " + watchApp.ask(step.substring(6)));
            } else if (step.startsWith("click=")) {
                phone.click(id(step.substring(6)));
            } else if (step.startsWith("menu=")) {
                phone.menu(id(step.substring(5)));
            } else {
                phone.type(id(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
            }
        }
        Activity screen = phone.top();
        System.out.println("Landed on: " + screen.getClass().getSimpleName());
        if (Phone.alert() != null) {
            System.out.println("Dialog: " + Phone.alert());
        }
        File png = new File("target/screen.png");
        save(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static int id(String name) {
        return Phone.app().getResources().getIdentifier(name, "id", Phone.app().getPackageName());
    }

    /** Draws the screen, with the dialog on top of it, to a PNG file. */
    private static void save(Activity screen, File png) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = Phone.dialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
