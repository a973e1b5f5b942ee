/*
 * Shows the imprint page by loading a bundled HTML asset into a WebView, choosing the German or
 * English file from the device language. It also takes part in a shared app status string kept
 * through Util. onCreate sets "actvImprint" unless the status is "actvActivate", "actvImprint" or
 * "actvImprintPaused". onPause marks "actvImprintPaused". When onResume sees that paused value, it
 * opens PinActivity if Util.getPINFbz is above zero and PukActivity otherwise. The back arrow and
 * the home item navigate to the parent activity.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import de.meldalio.util.DataException;
import de.meldalio.util.Util;

import java.util.Locale;

// -------------------------------------------------------------------------
/**
 * mobileID app ACTV_IMPRINT
 */
//-------------------------------------------------------------------------
public class ImprintActivity extends Activity {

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
		// Inflated after the optional setTheme call, so tablet styles apply to this layout.
		setContentView(R.layout.activity_imprint);

		// Custom ActionBar
		ActionBar abar = getActionBar();
		if (abar != null) {
			abar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0xe2,0x00,0x74)));
			abar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_imprint, null));
			// This call replaces all display options with this single flag, which hides the
			// default title and home icon and leaves only the custom view.
			abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);			
		}	
		
		// Must follow setContentView, because it looks up the WebView in the inflated layout.
		loadImprint();

		//----- Status update -----
		if (!Util.getAppStatus().equals("actvActivate")) {
			if (Util.getAppStatus().equals("actvImprint")) {
				// already set
			} else {				
				// The first test is always true whenever the second is, so the status is kept only
				// when it is exactly "actvImprintPaused". For example, "actvSettingsMainPaused"
				// falls through and becomes "actvImprint".
				if (!Util.getAppStatus().equals("actvSettingsMainPaused") && Util.getAppStatus().equals("actvImprintPaused")) {
					// do not change
				} else {
					Util.setAppStatus("actvImprint");		
				}
			}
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
		Intent upIntent = NavUtils.getParentActivityIntent(this);

		// True when this screen runs in a different task from its parent; a back stack up to the
		// parent is then built. Otherwise the existing parent is brought back.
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
		if (Util.getAppStatus().equals("actvImprintPaused")) {
			try {
				// A value above zero opens PIN entry and zero or less opens PUK entry: 3 gives
				// PinActivity, 0 gives PukActivity.
				if (Util.getPINFbz(getApplicationContext()) > 0) {
					Intent intent = new Intent(this, PinActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, PukActivity.class);
					startActivity(intent);
				}
			} catch (DataException e) {
				// If Util.getPINFbz throws a DataException, an error dialog is shown and neither
				// screen is opened.
				GUIHelper.showDialog(this
						,getString(R.string.dlg_title_imprint_err)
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
		super.onPause();

		//----- Status update -----
		if (Util.getAppStatus().equals("actvImprint")) {
			Util.setAppStatus("actvImprintPaused");			
		}
		//----- Status update -----
	}
	// ..........................................................

	// ---------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}	
	// ..........................................................

	// ---------------------------------------------
	private void loadImprint() {
		String URL = "file:///android_asset/datasec/Impr_V1.1_HA_V1.2.html";
		// The German page is the default, and any language code other than "de" loads the English
		// file.
		if (Locale.getDefault().getLanguage().equals("de")) {
			// deutsches Impressum
		} else {
			// englisches Impressum
			URL = "file:///android_asset/datasec/Impr_V1.1_HA_V1.2_EN.html";
		}
		
		WebView myWebView = findViewById(R.id.webView);
		myWebView.getSettings().setAllowFileAccess(true);
		
		myWebView.loadUrl(URL);
	}
	// ..........................................................
}
