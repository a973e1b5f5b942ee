/*
 * Screen that migrates stored token data to 1.2: the user proves the PIN and either proves the old
 * PUK or chooses a new one, after which Update12 performs the update. Retry counters held by
 * Update12 gate each step, PIN from 1 to 3 and PUK from 1 to 10; an exhausted or out-of-range PIN
 * counter wipes the data and locks the form, while an out-of-range PUK counter forces the new-PUK
 * path. The update runs on a worker thread that first reports to the server through Transport,
 * then posts back to the UI thread, where DialogHandler closes the screen and opens the PIN or PUK
 * screen.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meldalio.util.DataException;
import de.meldalio.util.ErrorType;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Transport;
import de.meldalio.util.Update12;
import de.meldalio.util.Util;

import java.lang.ref.WeakReference;

public class Update12Activity extends Activity {

	/**
	 * Built with this activity at field initialisation; it reads and writes both retry counters,
	 * checks PIN and PUK, and performs the update.
	 */
	private final Update12 update12 = new Update12(this);
	
	/**
	 * Read from preferences in onCreate and substituted for the ### placeholder in the cancel
	 * text.
	 */
	private String tokenNo;
	
	private TextView lblSetNewPuk;
	private LinearLayout pnlOldPuk;
	private LinearLayout pnlNewPuk;
	private OTPEditText txtPin;
	private OTPEditText txtPuk;
	private TextView txtUPinAttempts;
	private TextView txtUPukAttempts;
	private CheckBox cbSetNewPuk;
	
	
	private Button btnUpdate;
	private Button btnUpdateCancel;
	
	private TextView lblUAppDeactivated;
	private TextView lblUAppCancel;
	
	/**
	 * Replaced each time showMessage or endTransaction runs on the UI thread.
	 */
	private DialogHandler dlgHandler;
	
	/**
	 * True once a PUK counter below 10 is known, so unchecking the new-PUK box shows the remaining
	 * PUK attempts again.
	 */
	private boolean pukFbzDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the PIN and PUK fields out of screenshots and the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
		                     WindowManager.LayoutParams.FLAG_SECURE);
		if (Util.isTablet(this)) {
			// The theme is set before setContentView so the inflated layout uses it.
			setTheme(R.style.AppThemeTablet);
		}
		setContentView(R.layout.activity_update12);
		
		Typeface tfc13 = Typeface.createFromAsset(getAssets(),
				"fonts/t036013t.ttf");

		Typeface tfc14 = Typeface.createFromAsset(getAssets(),
				"fonts/t036014t.ttf");

		if (this.getActionBar() != null) {
			this.getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.rgb(226, 0, 116)));
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        this.getActionBar().setCustomView(R.layout.action_bar_update12);
		}
		
		tokenNo = Util.getString(PrefKey.TokenNo, "");
		Util.setTokenNo(tokenNo);
		

		// update screen
		TextView lblABTUpdate12 = findViewById(R.id.lblABTUpdate12);
		lblABTUpdate12.setTypeface(tfc14);
		TextView lblUpdate12 = findViewById(R.id.lblUpdate12);
		lblUpdate12.setTypeface(tfc14);
		TextView lblInfo = findViewById(R.id.lblInfo);
		lblInfo.setTypeface(tfc14);
		TextView lblUPin = findViewById(R.id.lblUPin);
		lblUPin.setTypeface(tfc14);
		TextView lblUPuk = findViewById(R.id.lblUPuk);
		lblUPuk.setTypeface(tfc14);

		txtPin = findViewById(R.id.txtUPin);
		txtPin.setTypeface(tfc13);
		txtPuk = findViewById(R.id.txtUPuk);
		txtPuk.setTypeface(tfc13);
		
		
		btnUpdate = findViewById(R.id.btnUpdate);
		btnUpdate.setTypeface(tfc13);
		
		TextView lblNewUPuk = findViewById(R.id.lblNewUPuk);
		lblNewUPuk.setTypeface(tfc13);
		TextView lblNewUPukRe = findViewById(R.id.lblNewUPukRe);
		lblNewUPukRe.setTypeface(tfc13);
		lblSetNewPuk = findViewById(R.id.lblSetNewPuk);
		lblSetNewPuk.setTypeface(tfc13);
		
		pnlOldPuk = findViewById(R.id.pnlOldPuk);
		pnlNewPuk = findViewById(R.id.pnlNewPuk);
		// Attempt panels and the new-PUK panel start hidden; loadAttemptsInfo reveals what the
		// stored counters call for.
		pnlNewPuk.setVisibility(LinearLayout.GONE);
		final LinearLayout pnlPinAttempts = findViewById(R.id.pnlPinAttempts);
		pnlPinAttempts.setVisibility(LinearLayout.GONE);
		final LinearLayout pnlPukAttempts = findViewById(R.id.pnlPukAttempts);
		pnlPukAttempts.setVisibility(LinearLayout.GONE);
		
		cbSetNewPuk = findViewById(R.id.cbSetNewPuk);
		// Switches between proving the old PUK and choosing a new one; the PUK attempts panel
		// reappears only when pukFbzDown records a lowered counter.
		cbSetNewPuk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
  	      @Override
  	      public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

  	          if (cb.isChecked()) {
  	        	  pnlOldPuk.setVisibility(LinearLayout.GONE);
  	        	  pnlNewPuk.setVisibility(LinearLayout.VISIBLE);
  	        	 pnlPukAttempts.setVisibility(LinearLayout.GONE);
  	          }
  	          else {
	        	  pnlOldPuk.setVisibility(LinearLayout.VISIBLE);
  	              pnlNewPuk.setVisibility(LinearLayout.GONE);
  	              if (pukFbzDown) pnlPukAttempts.setVisibility(LinearLayout.VISIBLE);
  	              else pnlPukAttempts.setVisibility(LinearLayout.GONE);
  	          }
  	      }
  	 });
		
		
		TextView lblUPinAttempts = findViewById(R.id.lblUPinAttempts);
		lblUPinAttempts.setTypeface(tfc14);
		txtUPinAttempts = findViewById(R.id.txtUPinAttempts);
		txtUPinAttempts.setTypeface(tfc14);
		TextView lblUPukAttempts = findViewById(R.id.lblUPukAttempts);
		lblUPukAttempts.setTypeface(tfc14);
		txtUPukAttempts = findViewById(R.id.txtUPukAttempts);
		txtUPukAttempts.setTypeface(tfc14);
		
		
		lblUAppDeactivated = findViewById(R.id.lblUAppDeactivated);
		lblUAppDeactivated.setVisibility(View.INVISIBLE);
		
		lblUAppCancel = findViewById(R.id.lblUAppCancel);
		lblUAppCancel.setVisibility(View.INVISIBLE);
		
		btnUpdateCancel = findViewById(R.id.btnUpdateCancel);
		btnUpdateCancel.setTypeface(tfc13);
		btnUpdateCancel.setVisibility(View.INVISIBLE);
		
		

		// Runs last because it may deactivate or force new-PUK mode, which needs every view
		// already bound.
		loadAttemptsInfo(pnlPinAttempts, pnlPukAttempts);
	}
	
	/**
	 * PIN counter outside 1..3 wipes data and locks the form; 3 keeps its panel hidden, 1 or 2
	 * shows it. PUK counter outside 1..10 locks the checkbox in new-PUK mode; below 10 sets
	 * pukFbzDown and shows the count. A DataException reveals its message only for INDICATOR
	 * errors, else a generic code, and cancelUpdate locks the form.
	 */
	private void loadAttemptsInfo(LinearLayout pnlPinAttempts , LinearLayout pnlPukAttempts) {
		try {
			// check the pin fbz
			int fbzi = update12.getFbz(Update12.Fbz.PIN);
			if ((fbzi <= 0) || (fbzi > 3)) {
				// The keyboard stays hidden since every input is disabled after deactivation.
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				deactivateApplication();
				return;
			} else if (fbzi != 3) {
				pnlPinAttempts.setVisibility(LinearLayout.VISIBLE);
			} 
			txtUPinAttempts.setText(String.valueOf(update12.getFbz(Update12.Fbz.PIN)));
			
			// check the old puk fbz
			int fbzu = update12.getFbz(Update12.Fbz.PUK);
			
			// Example: a stored PUK counter of 0 or 11 skips the old-PUK check and leaves only the
			// new-PUK fields usable.
			if ((fbzu > 10) || (fbzu <= 0)) {
				this.pnlOldPuk.setVisibility(LinearLayout.GONE);
				this.pnlNewPuk.setVisibility(LinearLayout.VISIBLE);
				this.lblSetNewPuk.setEnabled(false);
				this.cbSetNewPuk.setChecked(true);
				this.cbSetNewPuk.setEnabled(false);
			} else {
				if (fbzu != 10) {
					this.pukFbzDown = true;
					pnlPukAttempts.setVisibility(LinearLayout.VISIBLE);
				}
				txtUPukAttempts.setText(String.valueOf(update12.getFbz(Update12.Fbz.PUK)));
			}
			
		} catch (DataException ex) {
			if (ex.getErrorType() == ErrorType.INDICATOR) {
				GUIHelper.showDialog(this, "Error", 
					getString(R.string.err_data) + ": " + ex.getMessage(), R.drawable.error, DialogType.WithIcon);
			} else {
				GUIHelper.showDialog(this, "Error", 
						getString(R.string.err_data) + "(0)", R.drawable.error, DialogType.WithIcon);
			}
			cancelUpdate();
		}
	}
	
	/**
	 * Deletes stored token data, disables all inputs and removes the update button, leaving only
	 * the deactivated notice.
	 */
	private void deactivateApplication() {
        Util.deleteData(this);
		
		txtPin.setText("");
		txtPin.setEnabled(false);
		
		txtPuk.setText("");
		txtPuk.setEnabled(false);
		
		cbSetNewPuk.setEnabled(false);
		
		btnUpdate.setVisibility(Button.GONE);
		
		lblUAppDeactivated.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Locks the form after a data error but keeps stored data; the cancel button shown here is
	 * what wipes it.
	 */
	private void cancelUpdate() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		txtPin.setText("");
		txtPin.setEnabled(false);
		
		txtPuk.setText("");
		txtPuk.setEnabled(false);
		
		cbSetNewPuk.setEnabled(false);
		
		btnUpdate.setVisibility(Button.GONE);
		
		lblUAppCancel.setVisibility(View.VISIBLE);
		btnUpdateCancel.setVisibility(View.VISIBLE);
		
		String orig = lblUAppCancel.getText().toString();
		orig = orig.replaceAll("###", tokenNo);
		lblUAppCancel.setText(orig);
	}
	
	/**
	 * Wipes both token data and settings and restarts at activation; finish comes first so this
	 * screen is not returned to.
	 */
	public void btnUpdateCancel_onClick(View v) {
		Util.deleteData(this);
		Util.deleteSettings();
		finish();
		Intent activationIntent = new Intent(this, ActivationActivity.class);
		startActivity(activationIntent);
	}
	
	/**
	 * Validates PIN first, then old or new PUK, returning at the first problem with a dialog and
	 * the field flagged; only when all pass does the background update start. The PIN is verified
	 * against Update12 before the PUK, so a wrong PIN costs a PIN attempt even when the PUK is
	 * also wrong.
	 */
	@SuppressLint("SetTextI18n")
	public void btnUpdate_onClick(View v) {
		
		// check pin
		OTPEditText txtUPin = findViewById(R.id.txtUPin);
		String sPIN = txtUPin.getText().toString();
		if (Util.isNullOrEmpty(sPIN)) {
			GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
				getString(R.string.err_pin_empty), R.drawable.error, DialogType.WithIcon);
			txtUPin.setError(true);
			findViewById(R.id.layout_update12).requestFocus();
			return;
		} else txtUPin.setError(false);
		// At least 4 characters; no upper bound is enforced here.
		if (sPIN.length() < 4) {
			GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
				getString(R.string.err_pin_length), R.drawable.error, DialogType.WithIcon);
			txtUPin.setError(true);
			findViewById(R.id.layout_update12).requestFocus();
			return;
		} else txtUPin.setError(false);
		
		
		LinearLayout pnlPinAttempts = findViewById(R.id.pnlPinAttempts);
		try {
			int fbzi = update12.getFbz(Update12.Fbz.PIN);
			// A counter out of range stops here without changing it or deactivating.
			if ((fbzi <= 0) || (fbzi > 3)) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_pin_err), 
						getString(R.string.err_data) + "(fbzi)", R.drawable.error, DialogType.WithIcon);
				return;
			} else {
				if (!update12.isPINValid(sPIN)) {
					// Example: counter 3 and a wrong PIN stores 2 and shows 2 attempts; counter 1
					// and a wrong PIN stores 0, falls to the final branch and wipes the data.
					fbzi--;
					update12.setFbz(Update12.Fbz.PIN, fbzi);
					
					if ((fbzi > 0) && (fbzi <= 3)) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						if (imm != null) imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
						GUIHelper.showDialog(this, getString(R.string.dlg_title_pin), 
								getString(R.string.err_pin_failed), R.drawable.error, DialogType.WithIcon);
						pnlPinAttempts.setVisibility(LinearLayout.VISIBLE);
						txtUPinAttempts.setText(String.valueOf(update12.getFbz(Update12.Fbz.PIN)));
						txtPin.setText("");
						txtPin.setError(true);
						findViewById(R.id.layout_update12).requestFocus();
						return;
					} else {
						GUIHelper.showDialog(this, getString(R.string.dlg_title_pin), 
						getString(R.string.err_pin_failed_final), R.drawable.error, DialogType.WithIcon);
						txtUPinAttempts.setText("0");
						deactivateApplication();
						return;
					}
					
				} else {
					// A correct PIN restores the full counter of 3.
					update12.setFbz(Update12.Fbz.PIN, 3);
					pnlPinAttempts.setVisibility(LinearLayout.GONE);
					txtUPinAttempts.setText("3");
				}
			}
				
		} catch (DataException ex) {
			if (ex.getErrorType() == ErrorType.INDICATOR) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_pin_err), 
					getString(R.string.err_data) + ": " + ex.getMessage(), R.drawable.error, DialogType.WithIcon);
			} else {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_pin_err), 
						getString(R.string.err_data) + "(0)", R.drawable.error, DialogType.WithIcon);
			}
			cancelUpdate();
			return;
		}
		
		
		String sPUK; 
		// old puk to new PUK workflow
		boolean pukUpdated;
		
		
		cbSetNewPuk = findViewById(R.id.cbSetNewPuk);
		// Unchecked means the old PUK must be proved; checked means a new PUK is being set and no
		// old PUK is checked.
		if (!cbSetNewPuk.isChecked()) {
			// check puk
			OTPEditText txtUPuk = findViewById(R.id.txtUPuk);
			sPUK = txtUPuk.getText().toString();
			if (Util.isNullOrEmpty(sPUK)) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_empty), R.drawable.error, DialogType.WithIcon);
				txtUPuk.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else txtUPuk.setError(false);
			// The old PUK needs at least 8 characters, whereas a new PUK below must be exactly 8.
			if (sPUK.length() < 8) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_length), R.drawable.error, DialogType.WithIcon);
				txtUPuk.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else txtUPuk.setError(false);
			
			pukUpdated = false;
			
			LinearLayout pnlPukAttempts = findViewById(R.id.pnlPukAttempts);
			try {
				int fbzu = update12.getFbz(Update12.Fbz.PUK);
				if ((fbzu <= 0) || (fbzu > 10)) {
					GUIHelper.showDialog(this, getString(R.string.dlg_title_puk_err), 
							getString(R.string.err_data) + "(fbzu)", R.drawable.error, DialogType.WithIcon);
					return;
				} else {
					if (!update12.isPUKValid(sPUK)) {
						
						// Set before decrementing so the checkbox listener shows the PUK attempts
						// panel again.
						pukFbzDown = true;
						
						fbzu--;
						
						update12.setFbz(Update12.Fbz.PUK, fbzu);
						
						// Same countdown as the PIN from 10: counter 1 and a wrong PUK stores 0,
						// takes the final branch, wipes the data and switches to the locked
						// new-PUK view.
						if ((fbzu > 0) && (fbzu <= 10)) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							if (imm != null) imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
							GUIHelper.showDialog(this, getString(R.string.dlg_title_puk), 
									getString(R.string.err_puk_failed), R.drawable.error, DialogType.WithIcon);
							pnlPukAttempts.setVisibility(LinearLayout.VISIBLE);
							txtUPukAttempts.setText(String.valueOf(update12.getFbz(Update12.Fbz.PUK)));
							txtPuk.setText("");
							txtPuk.setError(true);
							findViewById(R.id.layout_update12).requestFocus();
							return;
						} else {
							GUIHelper.showDialog(this, getString(R.string.dlg_title_puk), 
							getString(R.string.err_puk_failed_final), R.drawable.error, DialogType.WithIcon);
							txtUPukAttempts.setText("0");
							deactivateApplication();
							pnlPukAttempts.setVisibility(LinearLayout.GONE);
							txtUPukAttempts.setText(String.valueOf(fbzu));
							
							pnlOldPuk.setVisibility(LinearLayout.GONE);
							pnlNewPuk.setVisibility(LinearLayout.VISIBLE);
							lblSetNewPuk.setEnabled(false);
							cbSetNewPuk.setChecked(true);
							cbSetNewPuk.setEnabled(false);
							return;
						}
						
					} else {
						
						pukFbzDown = false;
						
						// A correct old PUK restores the counter to 10 and clears pukFbzDown.
						update12.setFbz(Update12.Fbz.PUK, 10);
						pnlPukAttempts.setVisibility(LinearLayout.GONE);
						txtUPukAttempts.setText("10");
					}
				}
					
			} catch (DataException ex) {
				if (ex.getErrorType() == ErrorType.INDICATOR) {
					GUIHelper.showDialog(this, getString(R.string.dlg_title_puk_err), 
						getString(R.string.err_data) + ": " + ex.getMessage(), R.drawable.error, DialogType.WithIcon);
				} else {
					GUIHelper.showDialog(this, getString(R.string.dlg_title_puk_err), 
							getString(R.string.err_data) + "(0)", R.drawable.error, DialogType.WithIcon);
				}
				cancelUpdate();
				return;
			}
			
			
		} else {
			// check new puk
			OTPEditText txtNewUPuk = findViewById(R.id.txtNewUPuk);
			OTPEditText txtNewUPukRe = findViewById(R.id.txtNewUPukRe);
			sPUK = txtNewUPuk.getText().toString();
			String sPUKRetype = txtNewUPukRe.getText().toString();
			if (Util.isNullOrEmpty(sPUK)) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_empty), R.drawable.error, DialogType.WithIcon);
				txtNewUPuk.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else txtNewUPuk.setError(false);
			if (sPUK.length() != 8) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_length), R.drawable.error, DialogType.WithIcon);
				txtNewUPuk.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else txtNewUPuk.setError(false);
			if (Util.isNullOrEmpty(sPUKRetype)) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_retype), R.drawable.error, DialogType.WithIcon);
				txtNewUPukRe.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else {
				txtNewUPuk.setError(false);
				txtNewUPukRe.setError(false);
			}
			// The new PUK must be typed twice identically; on mismatch both fields are flagged.
			if (!sPUK.equals(sPUKRetype)) {
				GUIHelper.showDialog(this, getString(R.string.dlg_title_update_err), 
					getString(R.string.err_puk_check), R.drawable.error, DialogType.WithIcon);
				txtNewUPuk.setError(true);
				txtNewUPukRe.setError(true);
				findViewById(R.id.layout_update12).requestFocus();
				return;
			} else {
				txtNewUPuk.setError(false);
				txtNewUPukRe.setError(false);
				
			}
			
			// Tells Update12.startUpdate that sPUK is a newly chosen PUK rather than the verified
			// old one.
			pukUpdated = true;
		}
		
		beginTransaction(sPIN, sPUK, pukUpdated);
	}
	
	/**
	 * Shows a progress dialog and runs the server report and token update on a separate thread.
	 * The Handler is created here on the UI thread, so the worker can post dialogs back through
	 * it. Any exception, including one from Transport.update, ends in an error dialog that leaves
	 * this screen open.
	 */
	private void beginTransaction(final String sPIN, final String sPUK, final boolean pukUpdated) {
		GUIHelper.showProgressDialog(this, "", getString(R.string.update_running));
		
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
			 try {
				// report the update to the server first: while it fails, the old data stays and
				// the user can retry
				String deviceName = Util.getDeviceName();
				String myAppVersion = Util.getAppVersion(Update12Activity.this);
				String myOSVersion = Util.getOSVersion();
				String tokenNo = Util.getString(PrefKey.TokenNo, "");
				
				String msg = Util.createTransportMessageForUpdate(deviceName, myAppVersion, myOSVersion, tokenNo);
				Transport.update(msg.toUpperCase(), myAppVersion, myOSVersion, tokenNo);
				// update the token
				update12.startUpdate(sPIN, sPUK, pukUpdated);
				// Writing the app version only after a successful update means StartActivity keeps
				// routing here until the migration completes.
				Util.putString(PrefKey.AppVersion, myAppVersion);
				Util.putString(PrefKey.OSVersion, myOSVersion);
				endTransaction(handler, true);
			 } catch (Exception ex) {
				showMessage(handler, getString(R.string.dlg_title_update_err), ex.getMessage(), R.drawable.error, false);
	         }
			}});
		thread.start();
	}
	
	/**
	 * On the UI thread, closes the progress dialog and shows the message through a new
	 * DialogHandler; with bCloseActivity false, any message that handler gets leaves the screen
	 * open.
	 */
	private void showMessage(final Handler handler, final String sTitle,
			final String sMessage, final int iconId, final boolean bCloseActivity) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				GUIHelper.getProgressDialog().dismiss();
				Update12Activity.this.dlgHandler = new DialogHandler(Update12Activity.this, bCloseActivity);
				GUIHelper.showDialogWithHandler(Update12Activity.this, Update12Activity.this.dlgHandler, sTitle, sMessage, iconId, DialogType.WithIcon);
			}
		});
	}

	/**
	 * On success, dismisses the progress dialog and sends message 1 to a fresh DialogHandler,
	 * which closes the screen when bCloseActivity is true.
	 */
	private void endTransaction(final Handler handler, final boolean bCloseActivity) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				GUIHelper.getProgressDialog().dismiss();
				Update12Activity.this.dlgHandler = new DialogHandler(Update12Activity.this, bCloseActivity);
				Update12Activity.this.dlgHandler.sendEmptyMessage(1);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Handles dialog results on the UI thread, holding the activity only through a WeakReference.
	 * Message 0 is ignored; any other closes the activity when bCloseActivity is set and opens
	 * PukActivity if the PIN counter is below 0 or above 3, else PinActivity.
	 */
	static class DialogHandler extends Handler {

		private final boolean bCloseActivity;
		private final WeakReference<Update12Activity> wRef;

		DialogHandler(Update12Activity update12Activity, boolean bCloseActivity) {
			this.wRef = new WeakReference<>(update12Activity);
			this.bCloseActivity = bCloseActivity;
		}

		@Override
		public void handleMessage(Message msg) {
			Update12Activity update12Activity = wRef.get();
			if (msg == null) {
				return;
			}
			
			if (msg.what == 0) {
				return;
			}
			
			if (bCloseActivity) {
				Util.setAppStatus("");
				update12Activity.finish();
				try {
					int ifbz = Util.getPINFbz(update12Activity.getApplicationContext());
					if ((ifbz < 0) || (ifbz > 3)) {
						Intent pukIntent = new Intent(update12Activity, PukActivity.class);
						update12Activity.startActivity(pukIntent);
					} else {
						Intent pinIntent = new Intent(update12Activity, PinActivity.class);
						update12Activity.startActivity(pinIntent);
					}
					
				} catch (DataException e) {
					// PinActivity shows the data error itself.
					update12Activity.startActivity(new Intent(update12Activity, PinActivity.class));
				}
			}
		}
	}
	
}
