/*
 * Shows a dialog that waits for a fingerprint through FingerprintUiHelper and reports the outcome
 * to a FingerprintUtil. The caller sets the crypto object, the FingerprintUtil and the mode before
 * showing it. Listening starts in onResume and stops in onPause. After a match, the mode decides
 * whether FingerprintUtil creates or loads its fingerprint data. Cancel, error and success all
 * store a result and dismiss, and the dismissal is forwarded to a host activity that implements
 * OnDismissListener.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.meldalio.util.FingerprintUtil;

public class FingerprintAuthDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback
{
    public static FingerprintAuthDialogFragment newInstance() {
        return new FingerprintAuthDialogFragment();
    }

    /**
     * Handed to FingerprintUiHelper.startListening on every resume, so it must be set before the
     * dialog is shown.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * Must be set before showing, because cancel, error and authentication all write their result
     * into it.
     */
    public void setFingerprintUtil(FingerprintUtil fUtil) {
        this.fingerprintUtil = fUtil;
    }

    /**
     * When true, a recognized fingerprint calls createFPData; when false, it calls loadFPData.
     */
    public void setEncryptionMode(boolean encryptionMode) { this.encryptionMode = encryptionMode; }

    private FingerprintUiHelper fingerprintUiHelper = null;

    private FingerprintManager.CryptoObject cryptoObject = null;

    private FingerprintUtil fingerprintUtil = null;

    private boolean encryptionMode = false;

    /**
     * Host activity stored in onAttach and used for the title choice, the fingerprint service and
     * the FingerprintUtil calls.
     */
    private Activity activity = null;

    public FingerprintAuthDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the values passed through the setters, across
        // configuration changes instead of recreating it empty.
        setRetainInstance(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // SettingsActivity and a missing host get the dlg_title_fingerprint_a title; any other
        // host gets dlg_title_fingerprint.
        if (activity != null) {
            if (activity instanceof SettingsActivity) {
                getDialog().setTitle(getString(R.string.dlg_title_fingerprint_a));
            }
            else {
                getDialog().setTitle(getString(R.string.dlg_title_fingerprint));
            }
        }
        else {
            getDialog().setTitle(getString(R.string.dlg_title_fingerprint_a));
        }

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container);
        Button cancelButton = v.findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerprintUtil.setFingerprintAuthSuccessfully(false);
                dismiss();
            }
        });

        // The fingerprint service comes from the host activity stored in onAttach, which runs
        // before onCreateView.
        FingerprintManager fingerprintManager =
                (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        fingerprintUiHelper = new FingerprintUiHelper(
                fingerprintManager,
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status), this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor is listened to only while the dialog is resumed, paired with stopListening in
        // onPause.
        fingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAuthenticated() {
        boolean success = false;

        if (encryptionMode) {
            success = fingerprintUtil.createFPData(this.activity);
        }
        else {
            success = fingerprintUtil.loadFPData(this.activity);
        }

        fingerprintUtil.setFingerprintAuthSuccessfully(success);
        dismiss();
    }

    @Override
    public void onError() {
        fingerprintUtil.setFingerprintAuthSuccessfully(false);
        dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Forwarded to the host so it can act once the cancel, error or success path has stored
        // the result.
        super.onDismiss(dialog);

        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
