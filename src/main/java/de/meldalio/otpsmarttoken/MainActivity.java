/*
 * Main screen of the token app: it generates one-time passwords from an optional code, which is
 * typed or scanned from a QR code, and shows each in a modal dialog. The window is marked secure,
 * so its content is kept out of screenshots and the recent-apps preview. An app status string in
 * Util is set to "actvMainPaused" on pause; the next resume then sends the user to the PIN or PUK
 * screen. Open dialogs are saved to preferences in onPause and rebuilt in onResume. A preference
 * listener keeps the code and auto-copy widgets in step with the settings.
 */
package de.meldalio.otpsmarttoken;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.andrlib.RequestType;

import de.meldalio.util.DataException;
import de.meldalio.util.ErrorType;
import de.meldalio.util.OTPException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Transport;
import de.meldalio.util.Util;

import java.io.IOException;

public class MainActivity extends Activity
{
	/**
	 * Password shown in the OTP dialog. It is cleared in memory when the dialog closes or the
	 * activity pauses; PrefKey.Otp keeps a copy so the dialog can be restored.
	 */
	private String sOTP;
	/**
	 * Most recently built OTP dialog; onPause checks it to decide whether an OTP dialog must be
	 * restored later.
	 */
	private Dialog otpDialog;
	private Context appCtx;
	private TextView lblCode;
	/**
	 * Cached PrefKey.OtpAutoCopy value, read by the OTP dialog's OK button when it is pressed.
	 */
	private boolean isOTPAutoCopied;
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Typeface fontTextField,fontLabel;
						
		super.onCreate(savedInstanceState);
		appCtx = getApplicationContext();
		// FLAG_SECURE is set before any content is inflated, so the screen is never captured
		// unprotected.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
			WindowManager.LayoutParams.FLAG_SECURE);
		
		// The theme must be applied before setContentView, or the layout would inflate with the
		// default theme.
		if(Util.isTablet(this))
			setTheme(R.style.AppThemeTablet);
		
		setContentView(R.layout.activity_main);
		
		fontTextField = Typeface.createFromAsset(getAssets(),"fonts/t036013t.ttf");
		fontLabel = Typeface.createFromAsset(getAssets(),"fonts/t036014t.ttf");
		
		if(getActionBar() != null)
		{
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xe2, 0, 0x74)));
			getActionBar().setDisplayShowHomeEnabled(false);
			// Only the custom view set below is shown.
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar_main);
		}

		setBackGround();

		((TextView)findViewById(R.id.lblABTMain)).setTypeface(fontLabel);
		((TextView)findViewById(R.id.lblInfo)).setTypeface(fontLabel);
		((TextView)findViewById(R.id.lblOtpCopy)).setTypeface(fontLabel);
		((TextView)findViewById(R.id.lblRetypePin)).setTypeface(fontLabel);
		
		((TextView)findViewById(R.id.lblTokenNo)).setTypeface(fontLabel, Typeface.BOLD);
		
		lblCode = findViewById(R.id.lblCode);
		lblCode.setTypeface(fontLabel);
		
		((OTPEditText)findViewById(R.id.txtCode)).setTypeface(fontTextField);
		((Button)findViewById(R.id.btnGenerateOTP)).setTypeface(fontTextField);	
		
		// Kept in a field: SharedPreferences holds change listeners weakly.
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() 
		{	
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
			{
				handleSharedPreferenceChanges(key);
			}
		};
		Util.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
		
		// An empty label is shown when no token number has been stored yet.
		String sTokenNo = Util.getString(PrefKey.TokenNo, "");
		((TextView)findViewById(R.id.txtTokenNo)).setText(sTokenNo);
		
		ImageView ivDataSec = findViewById(R.id.ivDataSec);
		ivDataSec.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent actDataSec = new Intent(MainActivity.this, DataSecActivity.class);
				startActivity(actDataSec);
			}
		});
		
		// On phones the icon is resized in raw pixels: a width of 480 or less gives 64x64, and a
		// width from 481 to 1079 gives 96x96. For example, a 720 px wide screen gets 96x96, while
		// 1080 px and wider keep the layout's own size.
		if(Util.isTablet(this) == false)
		{
			DisplayMetrics dmDisplay = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dmDisplay);
			
			ViewGroup.LayoutParams lpLayout = ivDataSec.getLayoutParams();
			if(dmDisplay.widthPixels <= 480)
			{
				lpLayout.width = 64;
				lpLayout.height = 64;
			}
			
			if(dmDisplay.widthPixels > 480 && dmDisplay.widthPixels < 1080)
			{
				lpLayout.width = 96;
				lpLayout.height = 96;
			}
			
			ivDataSec.setLayoutParams(lpLayout);
		}
		
		// A paused status is kept as it is, so a recreated activity still requires PIN entry in
		// onResume.
		if(Util.getAppStatus().equals("actvMainPaused") == false)
			Util.setAppStatus("actvMain");
		
    }
		
	private void setBackGround()
	{
        // Margins are tightened, in raw pixels, only for small, normal or undefined screen-size
        // classes; large and xlarge screens keep the layout values.
        if( ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        		 	|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        		 	|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED))
        {
        	
        	EditText txtCode = findViewById(R.id.txtCode);
        	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) txtCode.getLayoutParams();
        	
        	layoutParams.topMargin = 8;
        	
        	TextView lblOtpCopy = findViewById(R.id.lblOtpCopy);
        	layoutParams = (ViewGroup.MarginLayoutParams) lblOtpCopy.getLayoutParams();
        	
        	layoutParams.topMargin = 2;
        	
        	TextView lblRetypePin = findViewById(R.id.lblRetypePin);
        	layoutParams = (ViewGroup.MarginLayoutParams) lblRetypePin.getLayoutParams();
        	
        	layoutParams.topMargin = 2;
        	
        	Button btnGenerateOtp = findViewById(R.id.btnGenerateOTP);
        	layoutParams = (ViewGroup.MarginLayoutParams) btnGenerateOtp.getLayoutParams();
        	
        	layoutParams.topMargin = 20;
        	
        	LinearLayout llTokenNo = findViewById(R.id.linearLayoutTokenNo);
        	layoutParams = (ViewGroup.MarginLayoutParams) llTokenNo.getLayoutParams();
        	
        	layoutParams.topMargin = 15;
        }
		
	}
	
	@Override
	protected void onResume() 
	{	
		super.onResume();
		
		// Re-authentication after a pause: 1 to 3 remaining attempts open the PIN screen, and any
		// other value, including 0, opens the PUK screen.
		if(Util.getAppStatus().equals("actvMainPaused") == true)
        {	
			try 
			{
				int attmp = Util.getPINFbz(appCtx);
	            if(attmp >= 1 && attmp <= 3)
				{	
	            	Intent actPin = new Intent(this,PinActivity.class);
					startActivity(actPin);
				}
				else
				{
					Intent actPuk = new Intent(this,PukActivity.class);
					startActivity(actPuk);
				}
			} 
			catch (DataException e1) 
			{
				showDialog(getString(R.string.dlg_title_otp), getString(R.string.err_data), R.drawable.error);
			}	
        }
       	
		// Rebuilds the GUIHelper dialog that onPause dismissed. The stored ordinal maps back as 0
		// Simple, 1 WithIcon and 2 OkCancel; any other value keeps Simple.
		if(GUIHelper.wasDialogShowed())
		{
			String sTitle = Util.getString(PrefKey.DlgTitle, "");
			String sMessage = Util.getString(PrefKey.DlgMessage, "");
			int iIconID = Util.getInt(PrefKey.DlgIconId, 0);
			int iDlgType = Util.getInt(PrefKey.DlgType, DialogType.Simple.ordinal());
			
			DialogType dialogType = DialogType.Simple;
			switch (iDlgType) 
			{
				case 0:
					dialogType = DialogType.Simple;
					break;
				case 1:
					dialogType = DialogType.WithIcon;
					break;
				case 2:
					dialogType = DialogType.OkCancel;
					break;
			}
			
			GUIHelper.showDialog(this, sTitle, sMessage, iIconID, dialogType);
		}
		
		// onPause cleared sOTP, so the password is reloaded from PrefKey.Otp before the dialog is
		// rebuilt.
		if(Util.getBoolean(PrefKey.DlgOtpActive, false))
		{
			sOTP = Util.getString(PrefKey.Otp, "");
			showOTPDialog();
		}
		
		// Settings may have changed while another activity was in front, so the visibility of the
		// code, copy-hint and retype labels is refreshed on every resume.
		setCodeVisibility();
		setTextVisibility();
		setRetypePinVisibility();
		sendVersionData();
	}

	
	@Override
	protected void onPause() 
	{	
		super.onPause();
			
		// An empty status, set by onBackPressed, stays empty, so leaving with Back does not count
		// as a pause that demands the PIN.
		if(!Util.isNullOrEmpty(Util.getAppStatus()))
			Util.setAppStatus("actvMainPaused");
			
		// The dialog's title, message, icon and type are written to preferences so that onResume
		// can show it again.
		if(GUIHelper.isDialogShowing())
		{
			GUIHelper.dismissDialog();
			Util.putBoolean(PrefKey.DlgActive, true);
			Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
			Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
			Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
			Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());
		}
		
		// Only the in-memory OTP is cleared; PrefKey.Otp still holds it for the restore in
		// onResume.
		if(otpDialog != null)
		{
			if(otpDialog.isShowing())
			{
				otpDialog.dismiss();
				sOTP = "";
				Util.putBoolean(PrefKey.DlgOtpActive, true);
			}
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d("otp", "mainAct onConfigurationChanged...");
	}
	
	@Override
	public void onBackPressed()
	{
		// Clearing the status first means the onPause that follows finish() leaves it empty.
		Util.setAppStatus("");
		finish();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		switch(item.getItemId())
		{
			case R.id.menu_settings:
				Intent actSettings = new Intent(this, SettingsActivity.class);
				startActivity(actSettings);
				return true;
			case R.id.menu_info:
				startActivity(new Intent(this, InfoActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Keys are compared case-insensitively with the PrefKey values. A code-usage change also sends
	 * a CODE_USAGE request through ConnectionService.
	 */
	private void handleSharedPreferenceChanges(String sKey)
	{
		if(PrefKey.CodeUsage.getValue().equalsIgnoreCase(sKey))
		{
			setCodeVisibility();
			ConnectionService.sendMessage(this, RequestType.CODE_USAGE);
		}
		else if(PrefKey.OtpAutoCopy.getValue().equalsIgnoreCase(sKey))
			setTextVisibility();
	}
	
	
	private void setCodeVisibility()
	{
		OTPEditText txtCode = findViewById(R.id.txtCode);
		ImageButton ivQrCode = findViewById(R.id.ivQrCode);
			
		// When code usage is off, the field is emptied as well as hidden, so
		// btnGenerateOTP_onClick passes null instead of a stale code.
		if(Util.getBoolean(PrefKey.CodeUsage, false))
		{
			lblCode.setVisibility(View.VISIBLE);
			txtCode.setVisibility(View.VISIBLE);
			ivQrCode.setVisibility(View.VISIBLE);
			View relativeMain = findViewById(R.id.layout_main);
			relativeMain.requestFocus();
		}
		else
		{
			lblCode.setVisibility(View.INVISIBLE);
			txtCode.setText("");
			txtCode.setVisibility(View.INVISIBLE);
			ivQrCode.setVisibility(View.INVISIBLE);
		}
	}
	
	
	private void setTextVisibility()
	{
		TextView lblOtpCopy = findViewById(R.id.lblOtpCopy);
		isOTPAutoCopied = Util.getBoolean(PrefKey.OtpAutoCopy, false);
			
		if(isOTPAutoCopied)
			lblOtpCopy.setVisibility(View.VISIBLE);
		else
			lblOtpCopy.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * The retype-PIN label is always hidden here.
	 */
	private void setRetypePinVisibility()
	{
		TextView lblRetypePin = findViewById(R.id.lblRetypePin);
		lblRetypePin.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Runs on every resume but acts only when the environment version changed and a network is
	 * available. The info dialog is shown on the UI thread, and the upload runs on a background
	 * thread.
	 */
	private void sendVersionData()
	{
		if(Util.envVersionChanged(this) == false)
			return;
		
		if(Util.isNetworkAvailable(this))
		{
			showDialog("Info", getString(R.string.update_android_env), R.drawable.info);
			
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String deviceName = Util.getDeviceName();
						String appVersion = Util.getAppVersion(MainActivity.this);
						String osVersion = Util.getOSVersion();
						String tokenNo = Util.getString(PrefKey.TokenNo, "");
						
						String dataForUpdate = Util.createTransportMessageForUpdate(deviceName, appVersion, osVersion, tokenNo);
						// The whole update message is upper-cased before Transport.update sends
						// it.
						dataForUpdate = dataForUpdate.toUpperCase();
						Transport.update(dataForUpdate, appVersion, osVersion, tokenNo);
						
						// The new versions are stored only after Transport.update returns without
						// an exception; on failure the error is just logged.
						Util.putString(PrefKey.AppVersion, appVersion);
						Util.putString(PrefKey.OSVersion, osVersion);
					} 
					catch (PackageManager.NameNotFoundException | OTPException | IOException e) 
					{
						Log.e("MainActivity", String.valueOf(e.getMessage()));
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * Methode zur Erzeugung von Einmalpasswörtern
	 */
	public void btnGenerateOTP_onClick(View v)
	{
		// An empty field becomes null for Util.getOTP rather than an empty string.
		try 
		{
			String sCode = ((OTPEditText)findViewById(R.id.txtCode)).getText().toString();
			
			if(Util.isNullOrEmpty(sCode))
				sOTP = Util.getOTP(appCtx, null);
			else
				sOTP = Util.getOTP(appCtx, sCode);
			
			showOTPDialog();
			View relativeMain = findViewById(R.id.layout_main);
			relativeMain.requestFocus();
		} 
		catch(OTPException e)
		{
			// Besides the local alert, a GUIHelper dialog is shown; only the GUIHelper dialog is
			// saved by onPause and restored by onResume.
			showDialog(getString(R.string.dlg_title_otp), getString(R.string.dlg_title_otp) + " Error", R.drawable.error); 
			GUIHelper.showDialog(this, getString(R.string.dlg_title_otp), getString(R.string.dlg_title_otp) + " Error", R.drawable.error, DialogType.WithIcon);
		}
		catch (DataException e) 
		{
			// INDICATOR errors show the exception message to the user; every other data error
			// shows a generic text.
			if(e.getErrorType() == ErrorType.INDICATOR)
				showDialog(getString(R.string.dlg_title_otp), getString(R.string.dlg_title_otp) + ": " + e.getMessage(), R.drawable.error);
			else
				showDialog(getString(R.string.dlg_title_otp), getString(R.string.dlg_title_otp) + ", Data error", R.drawable.error);
		}
	}
	
	
	/**
	 * Builds a new dialog on each call. The OTP is stored in PrefKey.Otp and DlgOtpActive is set
	 * to true, so onPause and onResume can restore the dialog. Each button that closes it clears
	 * the in-memory OTP, the stored OTP and the flag.
	 */
	private void showOTPDialog()
	{
		otpDialog = new Dialog(this);
		otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		otpDialog.setContentView(R.layout.otp_dialog);
		((TextView)otpDialog.findViewById(R.id.txtOTP)).setText(sOTP);
		
		Util.putString(PrefKey.Otp, sOTP);
		
		isOTPAutoCopied = Util.getBoolean(PrefKey.OtpAutoCopy, false);
		
		Button btnOK = otpDialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				if(isOTPAutoCopied)
					Util.saveToClipBoard(MainActivity.this, sOTP);
					
				otpDialog.dismiss();
				sOTP = "";
				Util.putString(PrefKey.Otp, sOTP);
				Util.putBoolean(PrefKey.DlgOtpActive, false);
			}
		});
		
		Button btnCopy = otpDialog.findViewById(R.id.btnCopy);
		// With auto-copy on, OK copies the OTP itself, so the Copy button is removed and OK is
		// widened to the full row.
		if (isOTPAutoCopied)
		{
			LinearLayout ll = otpDialog.findViewById(R.id.llBottom);
			ll.removeView(btnCopy);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			btnOK.setLayoutParams(lp);
		}
		else 
		{
			btnCopy.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					Util.saveToClipBoard(MainActivity.this, sOTP);				
					otpDialog.dismiss();
					sOTP = "";
					Util.putString(PrefKey.Otp, sOTP);
					Util.putBoolean(PrefKey.DlgOtpActive, false);
				}
			});
		}
		
		// The dialog cannot be cancelled, so it only closes through its buttons, which also reset
		// the stored state.
		otpDialog.setCancelable(false);
		otpDialog.show();
		Util.putBoolean(PrefKey.DlgOtpActive, true);
	}
	
	
	public void ivQrCode_onClick(View view)
	{	
		Intent qrScannerActivity = new Intent(this, QRScannerActivity.class);
		// Request code 1 is the one handled in onActivityResult.
		startActivityForResult(qrScannerActivity, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		TextView txtCode = findViewById(R.id.txtCode);
		// The field is cleared first, so a cancelled or rejected scan leaves it empty.
		txtCode.setText("");
		
		switch(requestCode)
		{
			case 1:
				
				if(resultCode != Activity.RESULT_OK)
					return;
				
				if(data == null)
				{
					showDialog(getString(R.string.dlg_title_qrcode), getString(R.string.err_qr_no_data), R.drawable.error);
					return;
				}
				
				String sQrCodeData = data.getStringExtra(QRScannerActivity.QRCODE_VALUE);
				
				// The prefix check ignores case; for example, "OTP+CODE:1234" puts "1234" into the
				// field.
				if(sQrCodeData.toLowerCase().startsWith("otp+code:") == false)
				{
					showDialog(getString(R.string.dlg_title_qrcode), getString(R.string.err_qr_invalid), R.drawable.error);
					return;
				}
				
				txtCode.setText(sQrCodeData.substring("otp+code:".length()));
				
				break;
				
		}
	}
	
	
	/**
	 * Shows a modal alert; its OK button resets PrefKey.DlgActive to false.
	 */
	private void showDialog(String sTitle, String sMessage, int iconResId)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(sTitle);
		alertDialog.setMessage(sMessage);
		alertDialog.setIcon(iconResId);
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				Util.putBoolean(PrefKey.DlgActive, false);
			}
		});
		alertDialog.create().show();
	}
		
}
