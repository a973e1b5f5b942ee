/*
 * Runs the token's settings screen. It applies fonts and sizes to the layout, restores four option
 * checkboxes from preferences, and lets the user replace the stored PIN and PUK once both entries
 * are validated. Checkbox listeners registered in onResume write each option back through
 * Util.putBoolean; the fingerprint option goes through enableFingerprintAuth, which may show a
 * FingerprintAuthDialogFragment whose result is read in onDismiss. An app status string held in
 * Util links onCreate, onPause and onResume, so that coming back from the background first forces
 * PIN or PUK entry. A dialog still open at pause is saved to preferences and shown again on
 * resume.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import de.meldalio.util.DataException;
import de.meldalio.util.FingerprintException;
import de.meldalio.util.FingerprintUtil;
import de.meldalio.util.FingerprintWithoutPinException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

import java.io.IOException;

/**
 * onDismiss reads the success flag kept in fingerprintUtil when a dialog closes and syncs the
 * fingerprint checkbox and preference with it.
 */
public class SettingsActivity extends Activity implements DialogInterface.OnDismissListener
{	
	/**
	 * Application context passed to the PIN/PUK storage calls (setNewPIN, setNewPUK, getPINFbz).
	 */
	private Context appCtx;
	/**
	 * keyguardManager and fingerprintManager are assigned only in checkFingerPrintHardware, which
	 * runs only when Util.checkSDKAndPermission passes.
	 */
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	/**
	 * Singleton from FingerprintUtil.getInstance(); its success flag is the state shared between
	 * enableFingerprintAuth, the dialog fragment and onDismiss.
	 */
	private FingerprintUtil fingerprintUtil;
	
	/**
	 * Tag under which the fingerprint dialog fragment is added to the fragment manager.
	 */
	private static final String DIALOG_FRAGMENT_TAG = "fingerprintDialogFragment";
	/**
	 * Bound in onCreate; the focus listeners capture these fields to clear their error marks.
	 */
	private OTPEditText txtPin;
	private OTPEditText txtPinRe;
	private OTPEditText txtPuk;
	private OTPEditText txtPukRe;
		
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appCtx = getApplicationContext();

		//Do not allow screenshots
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
		
		// The tablet theme is set before setContentView so the inflated layout picks it up.
		if (Util.isTablet(this))
			this.setTheme(R.style.AppThemeTablet);
		
		this.setContentView(R.layout.activity_settings);
		
		// typeButton is applied to buttons and the four input fields, typeLabel to all labels and
		// titles.
		Typeface typeButton = Typeface.createFromAsset(this.getAssets(), "fonts/t036013t.ttf");
		Typeface typeLabel = Typeface.createFromAsset(this.getAssets(), "fonts/t036014t.ttf");
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) 
		{
			// With DISPLAY_SHOW_CUSTOM as the only option, the inflated action_bar_settings view
			// replaces the default title and home icon.
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(226, 0, 116)));
			actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_settings, null));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		
		//Apply typefaces all fonts in activity:
		((TextView) this.findViewById(R.id.lblABTSettings)).setTypeface(typeLabel);
		
		((TextView) this.findViewById(R.id.txtTitleOTP)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblCodeUsage)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblOTPAutoCopy)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblOTPDialog)).setTypeface(typeLabel);
		
		TextView lblFingerPrintUsage = this.findViewById(R.id.lblFingerprintUsage);
		lblFingerPrintUsage.setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.txtTitlePIN)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.txtTitlePUK)).setTypeface(typeLabel);
		
		((Button) this.findViewById(R.id.btnSetPin)).setTypeface(typeButton);
		((Button) this.findViewById(R.id.btnSetPuk)).setTypeface(typeButton);
		((TextView) this.findViewById(R.id.lblPin)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblPinRe)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblPuk)).setTypeface(typeLabel);
		((TextView) this.findViewById(R.id.lblPukRe)).setTypeface(typeLabel);
		
		this.txtPin = this.findViewById(R.id.txtPin);
		txtPin.setTypeface(typeButton);
		// Clears the error mark as soon as the field gains focus; the validation in
		// btnSetPin_onClick moves focus to the layout, so the next tap into a marked field fires
		// this with hasFocus true.
		txtPin.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Fehlermarkierung bei Fokus zurücksetzen:
				if (hasFocus)
				{
					txtPin.setError(false);
				}
			}
		});
		
		this.txtPinRe = this.findViewById(R.id.txtPinRe);
		txtPinRe.setTypeface(typeButton);
		// Same error reset for the PIN confirmation field.
		txtPinRe.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Fehlermarkierung bei Fokus zurücksetzen:
				if (hasFocus)
				{
					txtPinRe.setError(false);
				}
			}
		});
		
		this.txtPuk = this.findViewById(R.id.txtPuk);
		txtPuk.setTypeface(typeButton);
		// Same error reset for the PUK field.
		txtPuk.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Fehlermarkierung bei Fokus zurücksetzen:
				if (hasFocus)
				{
					txtPuk.setError(false);
				}
			}
		});
		
		this.txtPukRe = this.findViewById(R.id.txtPukRe);
		txtPukRe.setTypeface(typeButton);
		// Same error reset for the PUK confirmation field.
		txtPukRe.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Fehlermarkierung bei Fokus zurücksetzen:
				if (hasFocus)
				{
					txtPukRe.setError(false);
				}
			}
		});
						
		//register TouchListener to hide Keyboard if outside EditText is clicked:
		GUIHelper.registerOnTouchListener(this, this.findViewById(R.id.layout_settings)); 
		
		//Fingerprint:
		CheckBox cbFingerprintUsage = findViewById(R.id.cbFingerprintUsage);
		// When the SDK or permission check fails, the separator, checkbox and label are set to
		// GONE, so the fingerprint listener cannot be reached by touch.
		if (Util.checkSDKAndPermission(this))
		{					
			checkFingerPrintHardware(cbFingerprintUsage, lblFingerPrintUsage);
		}
		else //unavailable (SDK or permission)
		{
			//set View to gone
			this.findViewById(R.id.viewSep).setVisibility(View.GONE);
			cbFingerprintUsage.setVisibility(View.GONE);
			lblFingerPrintUsage.setVisibility(View.GONE);
		}
		
		// The imprint image starts ImprintActivity directly, without changing the app status as
		// ivInfo_onClick does.
		ImageView ivImprint = this.findViewById(R.id.ivImprintSettings);
		ivImprint.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				startActivity(new Intent(SettingsActivity.this, ImprintActivity.class));
		    }
		});
		
		// Sizes are raw pixels chosen by screen width: 480 or less gives 64x64, e.g. 720 gives
		// 96x96, and 1080 or more keeps the layout's own size.
		if (!Util.isTablet(this)) 
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics); 
			ViewGroup.LayoutParams params;
			 
			//set ImageView size at runtime depending on the screen width
			params = ivImprint.getLayoutParams();
			if (metrics.widthPixels <= 480)
			{
				params.width = 64;
				params.height = 64;
			}
			if (metrics.widthPixels > 480 && metrics.widthPixels < 1080)
			{
				params.width = 96;
				params.height = 96;
			}
			ivImprint.setLayoutParams(params);
		}
		
		//restore shared preferences:
		restoreSharedPreferences();
		
		// Checkboxes were just restored above, before any listener exists, so restoring neither
		// writes preferences nor starts the fingerprint flow. A "actvSettingsPaused" status is
		// left in place here so that onResume still sees it and asks for the PIN or PUK.
		if (!Util.getAppStatus().equals("actvSettingsPaused"))
			Util.setAppStatus("actvSettings"); 
	}

	/**
	 * nimmt das KlickEvent Settings/BackButton entgegen
	 * => zurück zur übergeordneten Activity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the Up/Home item is handled; every other id falls through to the default handling.
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Adds no items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		// Returning true with no items added still counts as a created menu.
		return true;
	}

	/**
	 * 
	 * nimmt das KlickEvent des Back-Buttons entgegen
	 * => zurück zur übergeordneten Activity
	 */
	public void ivBack_onClick(View view)
	{
		// If the parent must be rebuilt in a new task, the synthesized back stack is started;
		// otherwise the existing parent is brought back via navigateUpTo.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent))
		{
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this)
			// Add all of this activity's parents to the back stack
			.addNextIntentWithParentStack(upIntent)
			// Navigate up to the closest parent
			.startActivities();
		}
		else
		{
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			NavUtils.navigateUpTo(this, upIntent);
		}
	}

	/**
	 * 
	 * nimmt das KlickEvent des Info Buttons entgegen
	 * => zur Imprint-Activity
	 */
	public void ivInfo_onClick(View view)
	{
		// The status is set before starting ImprintActivity so the lock check in onResume does not
		// treat this navigation as a return from the background.
		Util.setAppStatus("actvImprint");
		startActivity(new Intent(SettingsActivity.this, ImprintActivity.class));
	}

	
	/**
	 * falls wir aus der Pause zurückkommen, muss die PIN (bzw. PUK) neu eingegeben werden
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onPause always sets this status, so any resume after a pause, including one after
		// rotation or after returning from another screen, starts PIN or PUK entry.
		if(Util.getAppStatus().equals("actvSettingsPaused")) 
		{
			try 
			{
				// A positive value from getPINFbz leads to PinActivity; zero or less leads to
				// PukActivity. If reading it throws DataException, only an error dialog is shown
				// and neither activity is started.
				if (Util.getPINFbz(appCtx) > 0) //PIN-Eingabe
				{
					//Intent
					Intent pinIntent = new Intent(SettingsActivity.this,PinActivity.class);
					startActivity(pinIntent);
				}
				else//PUK-Eingabe
				{
					Intent pukIntent = new Intent(SettingsActivity.this,PukActivity.class);
					startActivity(pukIntent);
				}
			} 
			catch (DataException e)
			{
				GUIHelper.showDialog(this, getString(R.string.dlg_title_settings_err),
						getString(R.string.err_data), R.drawable.error, DialogType.WithIcon);
			}
		}

		// Rebuilds the dialog saved in onPause from the preference keys written there.
		if (GUIHelper.wasDialogShowed())
		{
			String title = Util.getString(PrefKey.DlgTitle, "");
			String msg = Util.getString(PrefKey.DlgMessage, "");
			int iconId = Util.getInt(PrefKey.DlgIconId, 0);
			int type = Util.getInt(PrefKey.DlgType, DialogType.Simple.ordinal());
			DialogType dlgType = DialogType.Simple;
			
			// The numbers must match DialogType's declaration order, because onPause stores
			// getDialogType().ordinal(); e.g. a stored 1 becomes WithIcon, and any unknown value
			// keeps Simple.
			switch (type)
			{
			case 0:
				dlgType = DialogType.Simple;
				break;
			case 1:
				dlgType = DialogType.WithIcon;
				break;
			case 2:
				dlgType = DialogType.OkCancel;
				break;
			}
			
			GUIHelper.showDialog(this, title, msg, iconId, dlgType);
		}
		
		//Eventhandler registrieren:
		//CheckBox um festzustellen, ob der Benutzer den Code verwendet oder nicht:
		CheckBox cb = this.findViewById(R.id.cbCodeUsage);
		// Listeners are set again on every resume, and each call replaces the previous listener on
		// the same checkbox.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Util.putBoolean(PrefKey.CodeUsage, ((CheckBox) SettingsActivity.this.findViewById(R.id.cbCodeUsage)).isChecked());
			}
		});
		
		//CheckBox für das automatische Kopieren der OTP:
		CheckBox cbOTPAutoCopy = this.findViewById(R.id.cbOTPAutoCopy);
		cbOTPAutoCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{	
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CheckBox cb = SettingsActivity.this.findViewById(R.id.cbOTPDialog);
				// At least one of auto-copy and OTP dialog must stay checked: unchecking auto-copy
				// while the dialog box is unchecked re-checks it, shows an error and skips the
				// preference write.
				if (!isChecked && !cb.isChecked())
				{
					buttonView.setChecked(true);
					GUIHelper.showDialog(SettingsActivity.this , getString(R.string.dlg_title_settings),
							getString(R.string.err_settings_otp_copy),
							R.drawable.error, DialogType.WithIcon);
					return;
				}
				Util.putBoolean(PrefKey.OtpAutoCopy, ((CheckBox) SettingsActivity.this.findViewById(R.id.cbOTPAutoCopy)).isChecked());
			}	
		});
		
		//CheckBox um festzustellen, ob die generierte OTP in Form eines Dialoges permantet angezeigt werden soll:
		CheckBox cbOTPDialog = this.findViewById(R.id.cbOTPDialog);
		cbOTPDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				CheckBox cb = SettingsActivity.this.findViewById(R.id.cbOTPAutoCopy);
				// Mirror of the auto-copy rule: the dialog option cannot be switched off while
				// auto-copy is already off.
				if (!isChecked && !cb.isChecked())
				{
					buttonView.setChecked(true);
					GUIHelper.showDialog(SettingsActivity.this, getString(R.string.dlg_title_settings),
							getString(R.string.err_settings_otp_copy),
							R.drawable.error, DialogType.WithIcon);
					return;
				}
				Util.putBoolean(PrefKey.OtpDialog, ((CheckBox) SettingsActivity.this.findViewById(R.id.cbOTPDialog)).isChecked());
			}
		});
		
		// CheckBox um festzustellen, ob der Benutzer Fingerabdruck Auth. verwendet oder nicht:
		CheckBox cbFingerprint = this.findViewById(R.id.cbFingerprintUsage);
		cbFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Every change, including programmatic setChecked calls that change the state,
				// runs enableFingerprintAuth with the new state.
				enableFingerprintAuth(buttonView);
			}
		});
	}
	
	
	/**
	 * checks if App and Smartphone are fingerprint ready
	 * and hides or disables the fingerprint views otherwise
	 * 
	 * @param cbFingerPrint: fingerprint checkbox
	 * @param lblFingerPrintUsage: fingerprint label
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkFingerPrintHardware(CheckBox cbFingerPrint, TextView lblFingerPrintUsage)
	{
		// fingerprintUtil is assigned before the null check, so it is set even when the views get
		// hidden below.
		fingerprintUtil = FingerprintUtil.getInstance();
		fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		
		//disable Fingerprint, if unavailable
		if (fingerprintManager == null || keyguardManager == null)
		{
			// Without either system service the option is hidden completely.
			cbFingerPrint.setVisibility(View.GONE);
			lblFingerPrintUsage.setVisibility(View.GONE);
			return;
		}
		
		// When the hardware check fails, the option stays visible but disabled.
		if (!fingerprintUtil.isFingerprintHardwareAvailable(this, fingerprintManager))
		{
			cbFingerPrint.setEnabled(false);
			lblFingerPrintUsage.setEnabled(false);
		}
	}	
	
	/**
	 * if fingerprint is available:
	 * starts fingerprint authentication Dialog 
	 * to encrypt data(5) with the current PIN;
	 * if unchecked, data(5) is deleted
	 * 
	 * PIN must have(!) been entered before!
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void enableFingerprintAuth(CompoundButton enableFpAuth)
	{	
		//user wants to deactivate Fingerprint
		if (!enableFpAuth.isChecked())
		{
			// Unchecking removes data(5) and clears the preference. If data(5) does not exist, the
			// preference is left unchanged here. A failed delete is turned into an IOException so
			// it reaches the same error dialog.
			try
			{
				if (Util.existsData5(this))
				{					
					if (!Util.deleteData5(this))
						throw new IOException("deleting data(5)");
					
					Util.putBoolean(PrefKey.FingerprintUsage, false);
				}
			}
			catch (IOException e)
			{
				GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_err),
						getString(R.string.err_fp_disable_data), R.drawable.error, DialogType.WithIcon);
			}
			// Runs on every uncheck, so onDismiss and later checks see no successful
			// authentication.
			fingerprintUtil.setFingerprintAuthSuccessfully(false);
			return;
		}
		
		// Error: Fingerprint not available
		if (!fingerprintUtil.isFingerprintAuthAvailable(keyguardManager, fingerprintManager))
		{
			// setChecked(false) below fires the listener again, which runs the uncheck branch
			// above before this call returns.
			GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_a),
					getString(R.string.err_fp_activate), R.drawable.error, DialogType.WithIcon);
			
			//reset checkbox because it is not activated
			enableFpAuth.setChecked(false);		
			return;
		}
		
		// The PIN currently held in Util is the data that gets encrypted. A missing PIN is
		// expected to surface as FingerprintWithoutPinException from the cipher setup.
		String currentPin = Util.getCurrentPIN();
		
		try
		{
			// Without data(5), a true result from initCipherForEncryption in encrypt mode is
			// treated as failure: an error is shown and the option is reset.
			if (!Util.existsData5(this))
			{						
				//create cipher to encrypt data(5) on fingerprint
				if (fingerprintUtil.initCipherForEncryption(currentPin, true))
				{
					//cipher initialisation failed
					GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_err),
							getString(R.string.err_fp_init0), R.drawable.error, DialogType.WithIcon);
					//reset checkbox because it failed
					enableFpAuth.setChecked(false);			
					Util.putBoolean(PrefKey.FingerprintUsage, false);
					return;
				}
				
				// After show() returns, execution continues past the try block and stores
				// FingerprintUsage as the current checkbox state, which is true. onDismiss later
				// overwrites it with the real authentication result.
				FingerprintAuthDialogFragment fpDialogFragment = FingerprintAuthDialogFragment.newInstance();
				
				//create CryptoObject needed in dialogfragment to encrypt data(5) on fingerprint
				fpDialogFragment.setCryptoObject(
						new FingerprintManager.CryptoObject(fingerprintUtil.getCipher()));
				
				//set the dialogfragment to encryption mode
				fpDialogFragment.setEncryptionMode(true);
	
				// Set fingerUtil singleton instance
				// to inform if encryption was a success or not
				fpDialogFragment.setFingerprintUtil(fingerprintUtil);
				
				//show the dialogfragment
				//-> onDismiss(DialogInterface diaIf) is called if the dialog closes
				fpDialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
			}
			else //data(5) exists
			{
				//init cipher in decrypt mode
				if (fingerprintUtil.initCipherForEncryption(currentPin, false)) //decrypt mode
				{
					//init cipher again in encrypt mode
					if (fingerprintUtil.initCipherForEncryption(currentPin, true)) //encrypt mode
					{
						//cipher initialisation failed
						GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_err),
								getString(R.string.err_fp_init0), R.drawable.error, DialogType.WithIcon);
						//reset checkbox because it failed
						enableFpAuth.setChecked(false);				
						// The decrypt-mode call above returned true, so the cipher is set up again
						// in encrypt mode and data(5) is encrypted anew through the same dialog
						// flow. This line is reached only if that second setup also returns true.
						Util.putBoolean(PrefKey.FingerprintUsage, false);
						return;
					}
					
					// -> FingerprintAuthDialogFragment is shown to encrypt data(5) again
					FingerprintAuthDialogFragment fpDialogFragment = FingerprintAuthDialogFragment.newInstance();
					
					//create CryptoObject needed in dialogfragment to encrypt data(5) on fingerprint
					fpDialogFragment.setCryptoObject(
							(new FingerprintManager.CryptoObject(fingerprintUtil.getCipher())));
					
					//set the dialogfragment to encryption mode
					fpDialogFragment.setEncryptionMode(true);

					// Set fingerUtil singleton instance
					// to inform if encryption was a success or not
					fpDialogFragment.setFingerprintUtil(fingerprintUtil);
					
					//show the dialogfragment
					//-> onDismiss(DialogInterface diaIf) is called if the dialog closes
					fpDialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
				}
				else
				{
					// When decrypt-mode setup returns false, the existing data(5) is kept as is,
					// no dialog is shown, and the preference below is written as true.
					enableFpAuth.setChecked(true);
				}	
			}
		} 
		catch (FingerprintException e)
		{
			// The exception message is appended to the error text; the checkbox reset re-enters
			// the uncheck branch via the listener.
			GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_err),
					getString(R.string.err_fp_create_data) + ": " + e.getMessage(), R.drawable.error,
					DialogType.WithIcon);
			//reset checkbox because it is not activated
			enableFpAuth.setChecked(false);
			return;
		}
		catch (FingerprintWithoutPinException e)
		{
			//no PIN was entered as a basis for Fingerprint
			GUIHelper.showDialog(this, getString(R.string.dlg_title_fingerprint_a),
					getString(R.string.settings_fingerprint_without_pin), R.drawable.info,
					DialogType.WithIcon);
			//reset checkbox because it is not activated
			enableFpAuth.setChecked(false);
			return;
		}
		
		//Fingerprint aktiviert/deaktiviert:
		Util.putBoolean(PrefKey.FingerprintUsage
				, ((CheckBox) findViewById(R.id.cbFingerprintUsage)).isChecked());
	}  

	/**
	 * called when the fingerprint dialog closes:
	 * sets checkbox and preference according to the fingerprint result
	 */
	@Override
	public void onDismiss(DialogInterface dialogIf)
	{
		// Setting the box to false when it was checked fires the listener's uncheck branch, which
		// deletes any data(5) and clears the success flag. Setting it to true when it is already
		// checked fires nothing.
		CheckBox cbFingerPrint = findViewById(R.id.cbFingerprintUsage);
		
		//fingerprint succeeded
		if (fingerprintUtil.isFingerprintAuthSuccessfully())
		{
			cbFingerPrint.setChecked(true);
			Util.putBoolean(PrefKey.FingerprintUsage, true);
		}
		else
		{
			cbFingerPrint.setChecked(false);
			Util.putBoolean(PrefKey.FingerprintUsage, false);
		}
	}
	
	/**
	 * 
	 * schliesst einen offenen Dialog und merkt ihn für onResume vor
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// The open dialog is dismissed and its title, message, icon and type ordinal are saved,
		// together with the DlgActive flag, so onResume can show it again.
		if (GUIHelper.isDialogShowing())
		{
			GUIHelper.dismissDialog();
			Util.putBoolean(PrefKey.DlgActive, true);
			Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
			Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
			Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
			Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());
		}

		// This status is checked by onCreate and onResume to require PIN or PUK entry on the next
		// resume.
		Util.setAppStatus("actvSettingsPaused");
	}
	
	
	/**
	 * protokolliert Konfigurationsänderungen
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);	 
		// Only logs the change; no view state is rebuilt here.
		Log.d("otp", "setAct onConfigurationChanged...");
	}

	/**
	 *
	 * nimmt den ClickEvent des Set-Pin-Buttons entgegen und prüft die PIN Eingabe auf Richtigkeit
	 */
	public void btnSetPin_onClick(View v)
	{
		//prüfen ob überhaupt eine Pin schon hinterlegt ist :-)
		if (Util.isNullOrEmpty(Util.getCurrentPIN()))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.settings_without_pin), R.drawable.info, DialogType.WithIcon);
			return;
		}

		// These locals refer to the same views as the txtPin and txtPinRe fields.
		OTPEditText txtPin = this.findViewById(R.id.txtPin);
		OTPEditText txtPinRe = this.findViewById(R.id.txtPinRe);
		String pin = txtPin.getText().toString();
		String pinRe = txtPinRe.getText().toString();

		// Checks run in order and stop at the first failure: empty PIN, PIN shorter than 4, empty
		// retype, mismatch. For example "123" fails the length check, and "1234" with retype
		// "1235" fails the mismatch check. On each failure focus moves to the layout so the focus
		// listeners can clear the marks later.
		if (Util.isNullOrEmpty(pin))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_pin_empty), R.drawable.error, DialogType.WithIcon);
			txtPin.setError(true);
			this.findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		txtPin.setError(false);

		if (pin.length() < 4)
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_pin_length), R.drawable.error, DialogType.WithIcon);
			txtPin.setError(true);
			this.findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		txtPin.setError(false);
		
		if (Util.isNullOrEmpty(pinRe))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_pin_retype), R.drawable.error, DialogType.WithIcon);
			txtPinRe.setError(true);
			this.findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		txtPinRe.setError(false);

		// Both fields are marked on a mismatch, since either entry may be the wrong one.
		if (!pin.equals(pinRe))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_pin_check), R.drawable.error, DialogType.WithIcon);
			txtPin.setError(true);
			txtPinRe.setError(true);
			this.findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		
		try
		{
			// Fields are cleared only after setNewPIN returns. On DataException both entries stay
			// in place and an error dialog replaces the success message.
			Util.setNewPIN(appCtx, pin);
			
			txtPin.setText("");
			txtPinRe.setText("");
			txtPinRe.clearFocus();
			
			//zeige eine Erfolgsmeldung:
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.settings_pin_successful), R.drawable.ok, DialogType.WithIcon);
		}
		catch (DataException de)
		{
			//Meldung ausgeben, dass nichts gespeichert wurde:
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_data), R.drawable.error, DialogType.WithIcon);
			return;
		}
	}

	/**
	 * 
	 * nimmt den ClickEvent des Set-Puk-Buttons entgegen und prüft die PUK Eingabe auf Richtigkeit
	 */
	public void btnSetPuk_onClick(View v)
	{
		//prüfen ob überhaupt eine PIN oder PuK schon hinterlegt ist :-)
		if (Util.isNullOrEmpty(Util.getCurrentPIN()) && Util.isNullOrEmpty(Util.getCurrentPUK()))
		{
			// Proceeds only if a PIN or a PUK is already stored; with neither, an info dialog is
			// shown and nothing else happens.
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.settings_without_pin_or_puk), R.drawable.info, DialogType.WithIcon);
			return;
		}

		OTPEditText txtPuk = this.findViewById(R.id.txtPuk);
		OTPEditText txtPukRe = this.findViewById(R.id.txtPukRe);
		String puk = txtPuk.getText().toString();
		String pukRe = txtPukRe.getText().toString();
		
		if (Util.isNullOrEmpty(puk))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_puk_empty), R.drawable.error, DialogType.WithIcon);
			txtPuk.setError(true);
			findViewById(R.id.layout_settings).requestFocus();
			return;
		}

		// The PUK must be exactly 8 characters; for example a 7- or 9-character entry shows
		// err_puk_length.
		if (puk.length() != 8)
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_puk_length), R.drawable.error, DialogType.WithIcon);
			txtPuk.setError(true);
			findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		
		if (Util.isNullOrEmpty(pukRe))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_puk_retype), R.drawable.error, DialogType.WithIcon);
			txtPukRe.setError(true);
			findViewById(R.id.layout_settings).requestFocus();
			return;
		}

		// The retype must equal the PUK exactly; otherwise both fields are marked.
		if (!puk.equals(pukRe))
		{
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.err_puk_check), R.drawable.error, DialogType.WithIcon);
			txtPuk.setError(true);
			txtPukRe.setError(true);
			findViewById(R.id.layout_settings).requestFocus();
			return;
		}
		try
		{
			// As with the PIN, the inputs are cleared only after setNewPUK succeeds; DataException
			// leaves them in place.
			Util.setNewPUK(appCtx, puk);
			
			txtPuk.setText("");
			txtPukRe.setText("");
			txtPukRe.clearFocus();
			
			//zeige eine Erfolgsmeldung:
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings),
					getString(R.string.settings_puk_successful), R.drawable.ok, DialogType.WithIcon);
		}
		catch (DataException de)
		{
			//Meldung ausgeben, dass nichts gespeichert wurde:
			GUIHelper.showDialog(this, getString(R.string.dlg_title_settings), 
					getString(R.string.err_data), R.drawable.error, DialogType.WithIcon);
			return;
		}
	}
	/**
	 * restores options saved in shared preferences
	 */
	private void restoreSharedPreferences()
	{
		//get all checkboxes and set their values to what is saved in SP 
		CheckBox cbCodeUsage = findViewById(R.id.cbCodeUsage);
		CheckBox cbOTPAutoCopy = findViewById(R.id.cbOTPAutoCopy);
		CheckBox cbOTPDialog = findViewById(R.id.cbOTPDialog);
		CheckBox cbFingerprintUsage = findViewById(R.id.cbFingerprintUsage);
		
		// Each checkbox defaults to unchecked when its preference is missing. The fingerprint box
		// is set from FingerprintUsage alone, without checking whether data(5) exists.
		cbCodeUsage.setChecked(Util.getBoolean(PrefKey.CodeUsage, false));
		cbOTPAutoCopy.setChecked(Util.getBoolean(PrefKey.OtpAutoCopy, false));
		cbOTPDialog.setChecked(Util.getBoolean(PrefKey.OtpDialog, false));
		cbFingerprintUsage.setChecked(Util.getBoolean(PrefKey.FingerprintUsage, false));
	}
	
}
