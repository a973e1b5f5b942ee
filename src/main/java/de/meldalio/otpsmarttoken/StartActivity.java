/*
 * Launch screen that shows the splash text in a custom font, starts ConnectionService when Google
 * Play Services are available, and after half a second closes itself and routes onward. With no
 * stored data the route is activation; with data, an installed version older than 1.2 goes to the
 * 1.2 migration screen, and otherwise the private startActivity() picks the PIN or PUK screen.
 */
package de.meldalio.otpsmarttoken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

import java.io.IOException;

public class StartActivity extends Activity {

	private static final String TAG = "START_ACTIVITY";
	private Context appCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_start);
		
		Typeface tfc14 = Typeface.createFromAsset(getAssets(),
				"fonts/t036014t.ttf");

		TextView txtAppInfo1 = findViewById(R.id.txtAppInfo1);
		txtAppInfo1.setTypeface(tfc14);
		TextView txtAppInfo2 = findViewById(R.id.txtAppInfo2);
		txtAppInfo2.setTypeface(tfc14);
		TextView txtAppInfo3 = findViewById(R.id.txtAppInfo3);
		txtAppInfo3.setTypeface(tfc14);
		TextView txtAppVersion = findViewById(R.id.txtAppVersion);
		txtAppVersion.setTypeface(tfc14);
		
		try {
			appCtx = this.getApplicationContext();
			// Without Play Services the service is never started and only a debug line is logged,
			// but startup continues. From Android O on, the service is started as a foreground
			// service.
			if (checkPlayServices(appCtx)) {
				// start the connection service
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
					this.startForegroundService(new Intent(this, ConnectionService.class));
				else this.startService(new Intent(this, ConnectionService.class));
			} else {
				Log.d(TAG, "The Google Play Services are not installed. This device is not supported");
			}

			Util.init(appCtx);
			Util.setAppStatus("");

			// clear the clipboard if there were copies
			Util.clearClipBoard(this);

			// Final so the delayed Runnable can read it; it decides between activation and the
			// login path.
			final boolean activated = Util.existsData(this);

			// show splash screen for 0.5 sec
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Finishing first keeps the splash screen off the back stack once the next
					// screen opens.
					StartActivity.this.finish();

					if (activated) {
						try {
							// Example: stored 1.1 with running 1.3 fails the first test and, being
							// below 1.2, opens Update12Activity; stored 1.2 with running 1.3 also
							// fails it but starts normally.
							String installedVersion = Util.getString(PrefKey.AppVersion, "");
							Log.d(TAG, "installedAppVerson " + installedVersion);
							Log.d(TAG, "startAppVerson " + Util.getAppVersion(StartActivity.this));
							// An empty stored version always falls through to the migration check.
							if (!Util.isNullOrEmpty(installedVersion) && Util.compareVersions(installedVersion, Util.getAppVersion(StartActivity.this)) >= 0) {
								// normal start
								startActivity();
							} else {
								// we need to migrate to at least 1.2
								if (Util.compareVersions(installedVersion, "1.2") < 0) {
									Intent update12Intent = new Intent(StartActivity.this, Update12Activity.class);
									StartActivity.this.startActivity(update12Intent);
								} else {
									startActivity();
								}
							}
						} catch (PackageManager.NameNotFoundException e) {
							// If the running version cannot be looked up, the version check is
							// skipped.
							startActivity();
						}

					} else {
						Intent activationIntent = new Intent(StartActivity.this, ActivationActivity.class);
						StartActivity.this.startActivity(activationIntent);
					}
				}
			}, 500);

		} catch (IOException ex) {
			// An IOException from the Util calls above skips postDelayed, so no routing task is
			// scheduled.
			GUIHelper.showDialog(this, "", "data error", R.drawable.error, DialogType.WithIcon);
		}
	}

	/**
	 * A positive Util.getPINFbz value opens PinActivity after resetting the fingerprint-dismissed
	 * flag; zero or below opens PukActivity. This overload hides nothing: launches use the
	 * inherited startActivity(Intent).
	 */
	private void startActivity() {
		try {
			if (Util.getPINFbz(appCtx) > 0) {
				Util.putBoolean(PrefKey.DlgFingerprintDismissed, false);
				Intent pinIntent = new Intent(StartActivity.this, PinActivity.class);
				StartActivity.this.startActivity(pinIntent);
			} else {
				Intent pukIntent = new Intent(StartActivity.this, PukActivity.class);
				StartActivity.this.startActivity(pukIntent);
			}
		} catch (Exception ex) {
			GUIHelper.showDialog(this, "", "data error", R.drawable.error, DialogType.WithIcon);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_start, menu);
		return true;
	}

	private boolean checkPlayServices(Context context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		Log.d(TAG, "Google Play Service status " + result);
		// Any status other than SUCCESS counts as unavailable.
		return (result == ConnectionResult.SUCCESS);
	}
}
