/*
 * Shows the info screen: several labels and the txtAGB view all use one font loaded from the app
 * assets, and txtAGB shows the text from Util.loadAGB for the default locale. It follows the same
 * status routine as ImprintActivity. onCreate sets "actvInfo" unless the status is already
 * "actvInfoPaused", and onPause always sets "actvInfoPaused". When onResume sees that value, it
 * opens PinActivity if Util.getPINFbz is above zero and PukActivity otherwise, or shows an error
 * dialog on a DataException. The back arrow and the home item navigate to the parent activity.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import de.meldalio.util.DataException;
import de.meldalio.util.Util;

import java.io.IOException;
import java.util.Locale;

// -------------------------------------------------------------------------
/**
 * mobileID app ACTV_INFO
 */
//-------------------------------------------------------------------------
public class InfoActivity extends Activity {

	// ~ Methods ................................................................

	//	----------------------------------------------------------
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No screenshots
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	
		// eventually Theme for Tablet	
		if (Util.isTablet(this)) {
			// Tablet
			this.setTheme(R.style.AppThemeTablet);
		}
		setContentView(R.layout.activity_info);
		// Loaded once and shared by all five text views below.
		Typeface customFontRomanC = Typeface.createFromAsset(getAssets(), "fonts/t036014t.ttf");

		// Custom ActionBar
		ActionBar abar = getActionBar();
		if (abar != null) {
			abar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0xe2,0x00,0x74)));
			abar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_info, null));
			abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);			
		}	
			
		// AGB einblenden
		TextView txtABTInfo = findViewById(R.id.lblABTInfo);
		txtABTInfo.setTypeface(customFontRomanC);
		TextView txtAppName = findViewById(R.id.lblAppName);
		txtAppName.setTypeface(customFontRomanC);
		TextView txtVersion = findViewById(R.id.lblVersion);
		txtVersion.setTypeface(customFontRomanC);
		TextView txtCopyRight = findViewById(R.id.lblCopyright);
		txtCopyRight.setTypeface(customFontRomanC);

		TextView txtAGB = findViewById(R.id.txtAGB);
		txtAGB.setTypeface(customFontRomanC);
		try {
			// The default locale is passed so that Util.loadAGB can pick the text language.
			txtAGB.setText(Util.loadAGB(this, Locale.getDefault()));
		} catch (IOException ex) {
			// On a read failure the view is left empty and the screen still opens.
			txtAGB.setText("");
		}
	
		//----- Status update -----
		if (!Util.getAppStatus().equals("actvInfoPaused")) {
			Util.setAppStatus("actvInfo");
		}
		//----- Status update -----
	}
	// ..........................................................

	//	----------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu
		return true;
	}
	// ..........................................................

	// ----------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up button: navigate one level up in the application structure
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	// ..........................................................

	//	----------------------------------------------------------
	public void ivBack_onClick(View view) {
		// The parent comes from the parent activity declared for this screen in the manifest.
		Intent upIntent = NavUtils.getParentActivityIntent(this);

		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			TaskStackBuilder.create(this)
			.addNextIntentWithParentStack(upIntent)
			.startActivities();
		} else {
			NavUtils.navigateUpTo(this, upIntent);
		}
	}
	// ..........................................................

	//	----------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();

		//----- Status update -----
		if (Util.getAppStatus().equals("actvInfoPaused")) {
			try {
				// A value above zero opens PIN entry and zero or less opens PUK entry: 2 gives
				// PinActivity, 0 gives PukActivity.
				if (Util.getPINFbz(getApplicationContext()) > 0) {
					Intent intent = new Intent(this, PinActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, PukActivity.class);
					startActivity(intent);
				}
			} catch (DataException e) {
				// If Util.getPINFbz throws a DataException, this error dialog replaces both
				// screens.
				GUIHelper.showDialog(this
						,getString(R.string.dlg_title_info_err)
						,getString(R.string.err_data)
						,R.drawable.error
						,DialogType.WithIcon);
			}
		}
		//----- Status update -----
	}
	// ..........................................................

	//	----------------------------------------------------------
	@Override
	protected void onPause() {
		// The status is set with no check after this call, so every pause leads the next onResume
		// to route to PIN or PUK entry, unless another screen changes the status in between.
		super.onPause();

		//----- Status update -----
		Util.setAppStatus("actvInfoPaused");			
		//----- Status update -----
	}
	// ..........................................................

	// ---------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}	
	// ..........................................................

}
