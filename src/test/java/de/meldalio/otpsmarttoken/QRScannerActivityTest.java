package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

/** J7: challenge code from a QR code, from Main's QR button through the dm7 scanner and back. */
@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {

    @Test
    public void scannedCodeFillsCodeFieldAndBackLeavesItEmpty() throws Exception {
        Phone phone = main();
        Camera camera = scan(phone, "otp+code:4711");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("4711", phone.text(R.id.txtCode));
        assertTrue(shadowOf(camera).isReleased());

        phone.click(R.id.ivQrCode);
        Activity scanner = phone.top();
        preview(scanner);
        phone.back();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("", phone.text(R.id.txtCode));
        assertNull(Phone.alert());
    }

    @Test
    public void otherTextShowsQrError() throws Exception {
        Phone phone = main();
        scan(phone, "https://example.org/4711");
        assertEquals(phone.top().getString(R.string.err_qr_invalid), Phone.alert());
        assertEquals("", phone.text(R.id.txtCode));
    }

    /** Main after an activation, with code usage on so its QR button shows; a back camera. */
    private static Phone main() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Phone phone = new Phone();
        phone.activate("1234", "12345678");
        Util.putBoolean(PrefKey.CodeUsage, true);
        phone.settle();
        return phone;
    }

    /** Taps the QR button and holds a QR code of the text before the camera; returns the camera. */
    private static Camera scan(Phone phone, String text) throws Exception {
        assertEquals(View.VISIBLE, phone.view(R.id.ivQrCode).getVisibility());
        phone.click(R.id.ivQrCode);
        Camera camera = preview(phone.top());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        phone.settle();
        return camera;
    }

    /**
     * Waits for the scanner to open the camera (on its own thread), then starts the preview as
     * CameraPreview does once its surface exists; Robolectric's surface never gets there.
     */
    private static Camera preview(Activity scanner) {
        CameraPreview[] found = new CameraPreview[1];
        assertTrue(Phone.await(() -> (found[0] = find(scanner.getWindow().getDecorView())) != null));
        found[0].showCameraPreview();
        return ((CameraWrapper) ReflectionHelpers.getField(found[0], "mCameraWrapper")).mCamera;
    }

    private static CameraPreview find(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CameraPreview preview = find(((ViewGroup) view).getChildAt(i));
            if (preview != null) {
                return preview;
            }
        }
        return null;
    }

    /** An NV21 preview frame: the QR code black on white in the middle of the Y plane, grey chroma. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        int side = h * 2 / 3;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
                boolean black = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                nv21[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }
}
