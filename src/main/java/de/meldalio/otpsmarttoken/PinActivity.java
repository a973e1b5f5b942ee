/*
 * Runs the PIN login screen. A typed PIN of 4 to 8 characters is checked through Util against a
 * stored failure counter: 3 means no failures yet, each wrong entry lowers it, and at 0 the final
 * dialog's handler sends the user to PukActivity. When fingerprint hardware passes the checks and
 * fingerprint usage is enabled, onResume also opens FingerprintAuthDialogFragment in decryption
 * mode, and onDismiss reads the shared FingerprintUtil success flag. Both paths end in
 * continueLogin. Because onPause dismisses any open GUIHelper dialog, its contents are saved to
 * preferences and rebuilt in onResume.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.util.DataException;
import de.meldalio.util.ErrorType;
import de.meldalio.util.FingerprintException;
import de.meldalio.util.FingerprintUtil;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

import java.lang.ref.WeakReference;

public class PinActivity extends Activity implements View.OnKeyListener,
		DialogInterface.OnDismissListener {

	/**
	 * Tag under which the fingerprint dialog fragment is added to the fragment manager.
	 */
	private static final String DIALOG_FRAGMENT_TAG = "fingerprintDialogFragment";

	private Context appCtx;
	private OTPEditText txtPin;
	private TextView txtAttempts;
	private TextView lblAttempts;
	/**
	 * Set only after a correct PIN in verifyPin. A DialogHandler receives a copy when it is built,
	 * so it keeps the value from that moment.
	 */
	private boolean bPinVerified = false;
	private DialogHandler dlgHandler;

	private FingerprintAuthDialogFragment dlgFingerprint;
	private FingerprintUtil fingerprintUtil;
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	private boolean fingerprintAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		appCtx = getApplicationContext();

		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
		// the PIN is on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		// The theme is set before setContentView so the inflated layout picks it up.
		if (Util.isTablet(this))
			setTheme(R.style.AppThemeTablet);

		setContentView(R.layout.activity_pin);
		Typeface tfReg = Typeface.createFromAsset(getAssets(),
				"fonts/t036013t.ttf");
		Typeface tfBold = Typeface.createFromAsset(getAssets(),
				"fonts/t036014t.ttf");

		// The action bar can be null depending on the theme. Its title is replaced by the custom
		// view action_bar_pin.
		if (getActionBar() != null) {
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.rgb(226, 0, 116)));
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar_pin);
		}

		setBackGround();

		TextView lblTitleActBar = findViewById(R.id.lblABTPin);
		lblTitleActBar.setTypeface(tfBold);

		TextView lblPin = findViewById(R.id.lblPin);
		lblPin.setTypeface(tfBold);
		txtPin = findViewById(R.id.txtPin);
		txtPin.setTypeface(tfReg);
		// verifyPin marks the field as an error and moves focus to layout_pin, so focusing the
		// field again clears that mark.
		txtPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txtPin.setError(false);
				}
			}
		});

		TextView lblInfo = findViewById(R.id.lblInfo);
		lblInfo.setTypeface(tfBold);
		lblAttempts = findViewById(R.id.lblAttempts);
		lblAttempts.setTypeface(tfBold);

		Button btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setTypeface(tfReg);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyPin();
			}
		});

		txtAttempts = findViewById(R.id.txtAttempts);
		txtAttempts.setTypeface(tfBold);
		// A counter of 3 hides the counter views, 1 or 2 is shown as remaining attempts, and any
		// other value is shown as "0". A DataException of type INDICATOR includes its message in
		// the dialog. Other types show only the code "(0)", which tells them apart from "(1)" in
		// verifyPin.
		try {
			int nAttempts = Util.getPINFbz(appCtx);
			if (nAttempts > 0 && nAttempts <= 3) {
				if (nAttempts == 3) { // no failed attempts yet -> hide counter
					lblAttempts.setVisibility(View.INVISIBLE);
					txtAttempts.setVisibility(View.INVISIBLE);
				}
				txtAttempts.setText(String.valueOf(nAttempts));
			} else
				txtAttempts.setText("0");
		} catch (DataException e) {
			if (e.getErrorType() == ErrorType.INDICATOR)
				GUIHelper.showDialog(this,
						getString(R.string.dlg_title_pin_err),
						getString(R.string.err_data) + ": " + e.getMessage(),
						R.drawable.error, DialogType.WithIcon);
			else
				GUIHelper.showDialog(this,
						getString(R.string.dlg_title_pin_err),
						getString(R.string.err_data) + "(0)", R.drawable.error,
						DialogType.WithIcon);
		}

		// The Enter key on the PIN field runs verifyPin through onKey.
		findViewById(R.id.txtPin).setOnKeyListener(this);
		GUIHelper.registerOnTouchListener(
				this,
				findViewById(R.id.layout_pin));

		// The fingerprint fields are set only when this check passes. Otherwise
		// fingerprintAvailable stays false and onResume never starts the fingerprint prompt.
		if (Util.checkSDKAndPermission(this)) {
			checkFingerPrintHardware();
		}
	}

	/** Passt die Abstände für kleine und normale Bildschirme an **/
	private void setBackGround() {
		// The size bucket comes from masking screenLayout. Small, normal and undefined screens get
		// top margins of 10 and 15 pixels, and large screens keep the layout's values. This runs
		// in onCreate before the first layout pass, so the changed params take effect without an
		// explicit relayout.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED)) {

			Button btnLogin = findViewById(R.id.btnLogin);
			ViewGroup.MarginLayoutParams mlpBtnLogin = (ViewGroup.MarginLayoutParams) btnLogin
					.getLayoutParams();
			mlpBtnLogin.topMargin = 10;
			LinearLayout llAttempts = findViewById(R.id.linearLayoutAttempts);
			ViewGroup.MarginLayoutParams mlpLlAttempts = (ViewGroup.MarginLayoutParams) llAttempts
					.getLayoutParams();
			mlpLlAttempts.topMargin = 15;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Rebuilds the dialog that onPause saved. The stored ordinal is mapped back as 0 Simple, 1
		// WithIcon, 2 OkCancel, and any other value stays Simple. These cases must follow the
		// declaration order of DialogType, because onPause stores ordinal().
		if (GUIHelper.wasDialogShowed()) {
			String strTitle = Util.getString(PrefKey.DlgTitle, "");
			String strMessage = Util.getString(PrefKey.DlgMessage, "");
			int nIconId = Util.getInt(PrefKey.DlgIconId, 0);
			int nType = Util.getInt(PrefKey.DlgType,
					DialogType.Simple.ordinal());
			DialogType dType = DialogType.Simple;
			switch (nType) {
			case 0:
				dType = DialogType.Simple;
				break;
			case 1:
				dType = DialogType.WithIcon;
				break;
			case 2:
				dType = DialogType.OkCancel;
				break;
			}

			// A fresh DialogHandler is built with the current bPinVerified, so a restored
			// final-attempt dialog still routes to PukActivity.
			if (Util.getBoolean(PrefKey.DlgWithHandler, false)) {
				dlgHandler = new DialogHandler(this, bPinVerified);
				GUIHelper.showDialogWithHandler(this, dlgHandler, strTitle,
						strMessage, nIconId, dType);
			} else
				GUIHelper
						.showDialog(this, strTitle, strMessage, nIconId, dType);
		}

		// The prompt opens only if the hardware check succeeded and onDismiss has not yet set the
		// dismissed flag, so returning to the screen after closing the prompt does not reopen it.
		// It also requires the user's FingerprintUsage setting to be on.
		if (fingerprintAvailable
				&& !Util.getBoolean(PrefKey.DlgFingerprintDismissed, false)) {
			Log.d("otp", "authenticateWithFingerprint() wird aufgerufen...");
			if (Util.getBoolean(PrefKey.FingerprintUsage, false)) {
				authenticateWithFingerprint();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The title, message, icon, type and whether a handler was attached are written to
		// preferences so that onResume can show the same dialog again.
		if (GUIHelper.isDialogShowing()) {
			GUIHelper.dismissDialog();
			Util.putBoolean(PrefKey.DlgActive, true);
			Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
			Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
			Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
			Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());
			if (GUIHelper.getHandler() != null) {
				Util.putBoolean(PrefKey.DlgWithHandler, true);
			}
		}
		closeFingerPrintDialog();
	}

    @TargetApi(Build.VERSION_CODES.M)
	private void checkFingerPrintHardware(){
		// If a system service is missing, the dismissed flag is set so onResume skips the prompt.
		// If the hardware is unavailable, the method returns without touching the flags and
		// fingerprintAvailable stays false.
		fingerprintUtil = FingerprintUtil.getInstance();
		fingerprintManager = (FingerprintManager)
				getSystemService(Context.FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		if (fingerprintManager == null || keyguardManager == null){
			fingerprintAvailable = false;
			Util.putBoolean(PrefKey.DlgFingerprintDismissed, true);
			return;
		}
		if (!fingerprintUtil.isFingerprintHardwareAvailable(this,
                fingerprintManager)){
			return;
		}
		fingerprintAvailable = true;
		// Clearing the dismissed flag on each onCreate lets the prompt appear once again on every
		// fresh start of this screen.
		Util.putBoolean(PrefKey.DlgFingerprintDismissed, false);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void authenticateWithFingerprint(){
		// If fingerprint auth is not available (no enrolled setup per FingerprintUtil), the usage
		// setting is switched off, so later resumes no longer try it.
		if (!fingerprintUtil.isFingerprintAuthAvailable(keyguardManager,
				fingerprintManager)){
			Util.putBoolean(PrefKey.FingerprintUsage, false);
			Toast.makeText(this, getString(R.string.err_fp_disabled),
					Toast.LENGTH_LONG).show();
			return;
		}

		// When Util.existsData5 returns false, an error dialog is shown instead of the prompt.
		if(!Util.existsData5(this)){
			GUIHelper.showDialog(this,
					getString(R.string.dlg_title_fingerprint_err),
					getString(R.string.err_fp_not_found_data)+".",
					R.drawable.error, DialogType.Simple);
			return;
		}


		try{
			// If the cipher cannot be initialised, fingerprint usage is switched off in the same
			// way as above.
			if (!fingerprintUtil.initCipherForDecryption()){
				GUIHelper.showDialog(this, getString(R.string.dlg_title_login),
						getString(R.string.err_fp_init),R.drawable.error,
						DialogType.WithIcon);
				Util.putBoolean(PrefKey.FingerprintUsage, false);
				return;
			}

			// The success flag is reset so onDismiss reads only the result of this prompt.
			fingerprintUtil.setFingerprintAuthSuccessfully(false);

			dlgFingerprint = FingerprintAuthDialogFragment.newInstance();
			// The util's cipher is wrapped in a CryptoObject. setEncryptionMode(false) selects
			// decryption, matching initCipherForDecryption above.
			dlgFingerprint.setCryptoObject(new FingerprintManager.CryptoObject(
					fingerprintUtil.getCipher()));
			dlgFingerprint.setEncryptionMode(false);
			dlgFingerprint.setFingerprintUtil(fingerprintUtil);

			dlgFingerprint.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);

		} catch (FingerprintException e){
			GUIHelper.showDialog(this,
					getString(R.string.dlg_title_fingerprint_err),
					getString(R.string.err_fp_create_data)+ ": " +
							e.getMessage()+ ".", R.drawable.error,
					DialogType.WithIcon);
			return;
		}

		// This is reached only when the prompt was shown. It keeps the soft keyboard from covering
		// the prompt.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * dlgFingerprint is null when no prompt was ever created, and it is dismissed only while
	 * visible.
	 */
	private void closeFingerPrintDialog(){
		if (dlgFingerprint != null){
			if(dlgFingerprint.isVisible()){
				dlgFingerprint.dismiss();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// On success the login mode is set to FINGERPRINT and login continues. In every case the
		// dismissed flag is set, which stops onResume from reopening the prompt.
		if (fingerprintUtil.isFingerprintAuthSuccessfully()){
			Log.d("onDismiss", "Authentifitierung war erfolgreich!");
			Util.setLoginMode(Util.LoginMode.FINGERPRINT);
			continueLogin();
		} else {
			Log.d("onDismiss", "Authentifitierung war NICHT erfolgreich!");
		}
		Util.putBoolean(PrefKey.DlgFingerprintDismissed, true);
		Log.d("otp", "onDismiss...");
	}

	/**
	 * Static handler with a weak reference, so a pending message does not keep the activity alive.
	 * A message whose what is greater than 0 finishes the activity and opens PukActivity, but only
	 * if the PIN was not verified and the counter is 0. Any exception, including one from a
	 * cleared reference, is caught and logged.
	 */
	static class DialogHandler extends Handler {

		private final WeakReference<PinActivity> wRef;
		private final boolean bPinVerified;

		DialogHandler(PinActivity activity, boolean pinVerified) {
			super();
			this.wRef = new WeakReference<>(activity);
			bPinVerified = pinVerified;
		}

		@Override
		public void handleMessage(Message msg) {
			PinActivity act = wRef.get();

			if (msg != null && msg.what > 0) {
				try {
					int nAttempts = Util.getPINFbz(act.getApplicationContext());
					if (bPinVerified == false && nAttempts == 0) {
						act.finish();
						act.startActivity(new Intent(act, PukActivity.class));
					}
				} catch (Exception e) {
					Log.d("PinActivity", e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN is handled, so one Enter press runs verifyPin once. Returning false
		// leaves the event to default handling.
		if (((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))) {
			verifyPin();
		}
		return false;
	}

	private void verifyPin() {
		txtPin = findViewById(R.id.txtPin);
		String pin = txtPin.getText().toString();
		int nAttempts;
		// An empty PIN shows a dialog, hides the keyboard and marks the field. Focus then moves to
		// the layout, so tapping the field clears the mark through the focus listener.
		if (Util.isNullOrEmpty(pin)) {
			GUIHelper.showDialog(this, getString(R.string.dlg_title_pin),
					getString(R.string.err_pin_empty), R.drawable.error,
					DialogType.WithIcon);
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
			txtPin.setError(true);
			findViewById(R.id.layout_pin).requestFocus();
			return;
		}
		// The length must be between 4 and 8 inclusive: "123" is rejected and "12345678" is
		// accepted.
		if (!(pin.length() >= 4 && pin.length() <= 8)) {
			GUIHelper.showDialog(this, getString(R.string.dlg_title_pin),
					getString(R.string.err_pin_length), R.drawable.error,
					DialogType.WithIcon);
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
			txtPin.setError(true);
			findViewById(R.id.layout_pin).requestFocus();
			return;
		}
		try {
			nAttempts = Util.getPINFbz(appCtx);
			// With the counter at 0, or after the PIN was already verified, nothing is checked
			// here. With bPinVerified false, no login follows either.
			if (bPinVerified == false && nAttempts > 0) {
				// A correct PIN resets the counter to 3, stores the PIN in Util as the current PIN
				// and sets bPinVerified.
				if (Util.isPINValid(appCtx, pin)) {
					Util.setPINFbz(appCtx, 3); // Fehlbedienungszähler
												// für PIN
												// zurücksetzen
					Util.setCurrentPIN(pin);
					bPinVerified = true;
				} else {
					// Example: counter 3 and a wrong PIN stores 2, shows the error and displays 2.
					// At counter 1 a wrong PIN stores 0 and takes the else branch, where the final
					// dialog's handler redirects to PukActivity.
					Util.setPINFbz(appCtx, --nAttempts); // verbleibende
															// Versuche
															// verringern
					if (nAttempts > 0) {
						InputMethodManager imm = (InputMethodManager) this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(
									txtPin.getWindowToken(), 0);
						GUIHelper.showDialog(this,
								getString(R.string.dlg_title_pin),
								getString(R.string.err_pin_failed),
								R.drawable.error, DialogType.WithIcon);
						lblAttempts.setVisibility(View.VISIBLE);
						txtAttempts.setVisibility(View.VISIBLE);
						txtAttempts
								.setText(String.valueOf(Util.getPINFbz(appCtx)));
						txtPin.setText("");
						txtPin.setError(true);
						findViewById(R.id.layout_pin).requestFocus();
						return;
					} else {
						txtAttempts
								.setText(String.valueOf(Util.getPINFbz(appCtx)));
						dlgHandler = new DialogHandler(this, bPinVerified);
						GUIHelper.showDialogWithHandler(this, dlgHandler,
								getString(R.string.dlg_title_pin),
								getString(R.string.err_pin_failed_final),
								R.drawable.error, DialogType.WithIcon);
					}
				}
			}
		} catch (DataException e) {
			// Same error handling as in onCreate, with the code "(1)".
			if (e.getErrorType() == ErrorType.INDICATOR)
				GUIHelper.showDialog(this,
						getString(R.string.dlg_title_pin_err),
						getString(R.string.err_data) + ": " + e.getMessage(),
						R.drawable.error, DialogType.WithIcon);
			else
				GUIHelper.showDialog(this,
						getString(R.string.dlg_title_pin_err),
						getString(R.string.err_data) + "(1)", R.drawable.error,
						DialogType.WithIcon);
			return;
		}

		try {
			if (bPinVerified) {
				// PIN logins record the mode PASSWORD before continuing.
				Util.setLoginMode(Util.LoginMode.PASSWORD);
				continueLogin();
			}
		} catch (Exception e) {
			GUIHelper.showDialog(this, "Error", e.getMessage(),
					R.drawable.error, DialogType.Simple);
        }
    }

	private void continueLogin(){
		try {

			// The activity is finished first. With no stored status, the status becomes "actvMain"
			// and MainActivity is started. A status like "actvSettingsPaused" is rewritten to
			// "actvSettings" and no activity is started here. Unknown statuses are left unchanged.
			finish();
			String appStatus = Util.getAppStatus();
			if (Util.isNullOrEmpty(appStatus)) {
				Util.setAppStatus("actvMain");
				startActivity(new Intent(this, MainActivity.class));
			} else {

				switch (appStatus) { // welche Activity nach Login
										// öffnen
										// (IST => SOLL)
					case "actvMainPaused":
						Util.setAppStatus("actvMain");
						break;
					case "actvSettingsPaused":
						Util.setAppStatus("actvSettings");
						break;
					case "actvInfoPaused":
						Util.setAppStatus("actvInfo");
						break;
					case "actvDataSecPaused":
						Util.setAppStatus("actvDataSec");
						break;
					case "actvImprintPaused":
						Util.setAppStatus("actvImprint");
						break;
				}
			}
		} catch (Exception e) {
			GUIHelper.showDialog(this, "Error", e.getMessage(),
					R.drawable.error, DialogType.Simple);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added.
		return true;
	}
}
