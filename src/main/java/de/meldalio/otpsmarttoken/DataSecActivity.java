/*
 * Shows the data protection page from bundled HTML assets in a WebView, in German or English
 * depending on the device language, inside a secure window with a custom action bar. It also takes
 * part in the app-wide status string read through Util.getAppStatus. onCreate marks the screen
 * active and onPause marks it paused. After a pause, onResume sends the user to the PIN screen, or
 * to the PUK screen once the PIN counter is used up. The back image and the home item both
 * navigate up to the parent activity.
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

public class DataSecActivity extends Activity
{
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The tablet theme must be set before setContentView so the inflated views pick it up.
        if (Util.isTablet(this)) {
            this.setTheme(R.style.AppThemeTablet);
        }

        setContentView(R.layout.activity_data_sec);

        final ActionBar actionBar = this.getActionBar();
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(226, 0, 116)));

            // Inflated with a null root because the action bar supplies the layout params, which
            // is what the InflateParams suppression covers.
            final View customActionBarView = getLayoutInflater().inflate(R.layout.action_bar_data_sec, null);
            actionBar.setCustomView(customActionBarView);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        loadDataSec();

        // While the status is actvActivate, it is left unchanged.
        if (Util.getAppStatus().equals("actvActivate")) {
            return;
        }

        // Net effect: the status becomes actvDataSec unless it is already actvDataSec or is
        // actvDataSecPaused. A paused status is kept so that onResume still asks for the PIN when
        // the activity is recreated.
        if (!Util.getAppStatus().equals("actvDataSec")) {
            if (Util.getAppStatus().equals("actvMainPaused") || !Util.getAppStatus().equals("actvDataSecPaused")) {
                Util.setAppStatus("actvDataSec");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true only lets the empty menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void ivBack_onClick(View view) {
        // If the parent belongs to this task, navigate up to it; otherwise start it on a newly
        // built back stack that includes its own parents.
        final Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (!NavUtils.shouldUpRecreateTask(this, upIntent)) {
            NavUtils.navigateUpTo(this, upIntent);
        }
        else {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A paused status means the user left this screen, so the PIN must be entered again, or
        // the PUK when the PIN counter is 0 or less. A read error shows an error dialog instead.
        if (Util.getAppStatus().equals("actvDataSecPaused")) {
            try {
                int pinFbz = Util.getPINFbz(getApplicationContext());

                if (pinFbz > 0) {
                    startActivity(new Intent(this, PinActivity.class));
                }
                else {
                    startActivity(new Intent(this, PukActivity.class));
                }
            } catch (DataException ex) {
                GUIHelper.showDialog(this, getString(R.string.dlg_title_datasec_err), getString(R.string.err_data), R.drawable.error, DialogType.WithIcon);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the active data security status is turned into paused, so a status set by another
        // screen is not overwritten.
        if (Util.getAppStatus().equals("actvDataSec")) {
            Util.setAppStatus("actvDataSecPaused");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadDataSec() {
        String sConfigUrl;

        // Any language other than German gets the English page.
        if (Locale.getDefault().getLanguage().equals("de")) {
            sConfigUrl = "file:///android_asset/datasec/DataSecurity_V1.5.html";
        }
        else {
            sConfigUrl = "file:///android_asset/datasec/DataSecurity_V1.5_EN.html";
        }

        WebView webview = findViewById(R.id.webView);
        webview.getSettings().setAllowFileAccess(true);
        webview.loadUrl(sConfigUrl);
    }
}
