package de.meldalio.otpsmarttoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.zxing.Result;

import de.meldalio.util.Util;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Activity to scan a QR-Code including the usage of the Back-Button. Use the
 * {@link #QRCODE_VALUE} to get the result data. If an error occured, we send a
 * {@link #RESULT_ERROR} and the error data.
 * 
 */
public class QRScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    public static final String QRCODE_VALUE = "qrCodeValue";
    /**
     * Custom result code, chosen to differ from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Disable screen capturing
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Programmatically initialize the scanner view
        mScannerView = new ZXingScannerView(this);
        // Set the scanner view as the content view
        setContentView(mScannerView);
        // Marks this screen as the current one in the stored app status.
        Util.setAppStatus("actvQrCodeScanner");
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // A null scan result is returned as an empty string, not as an error.
            setResult(Activity.RESULT_OK, rawResult != null ? rawResult.getText() : "");
        } catch (Exception e) {
            // Any failure while building the result is sent back under RESULT_ERROR with the
            // exception message.
            setResult(RESULT_ERROR, e.getMessage());
            Log.e("error", e.getMessage(), e);
        } finally {
            // The camera is stopped and the handler detached in every case, so no second result
            // arrives after finish().
            if (mScannerView != null) {
                mScannerView.stopCamera();
                mScannerView.setResultHandler(null);
            }
            finish();
        }
    }

    /**
     * Every outcome puts its value under QRCODE_VALUE, so callers always read the same extra key.
     */
    private void setResult(int resultCode, String value) {
        Intent intent = new Intent();
        intent.putExtra(QRCODE_VALUE, value);
        setResult(resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null)
            mScannerView.stopCamera(); // Stop camera on pause
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScannerView != null) {
            // The handler is set again on each resume because handleResult and onBackPressed set
            // it to null.
            mScannerView.setResultHandler(this); // Register ourselves as a
                                                 // handler for scan results.
            mScannerView.startCamera(); // Start camera on resume
        }
    }

    @Override
    public void onBackPressed() {
        // No scan result, so we send an empty return value
        setResult(RESULT_CANCELED, "");
        if (mScannerView != null) {
            mScannerView.stopCamera(); // Stop camera on back
            mScannerView.setResultHandler(null);
        }
        super.onBackPressed();
    }
}
