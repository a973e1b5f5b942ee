/*
 * Collects a token number and an email address, checks that both are filled in, then runs a
 * re-initialisation request on a worker thread and reports the outcome in a dialog. onCreate
 * builds the screen and prefills the token field from the stored token number; the button and the
 * Enter key in the email field both lead to reinit(). reinit() locks the current screen
 * orientation, shows a progress dialog and starts a thread that calls Transport.reinit. Results
 * come back to the UI thread through a Handler in showMessage, which swaps the progress dialog for
 * a result dialog whose DialogHandler may finish the activity. onPause stores a visible dialog's
 * title, message, icon, type and handler flag in preferences, and onResume rebuilds the dialog
 * from them.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import de.meldalio.util.OTPException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Transport;
import de.meldalio.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Implements OnKeyListener so that the email field can forward its key events to onKey.
 */
public class ReinitActivity extends Activity implements View.OnKeyListener{

    /**
     * Callback for result dialogs. It holds the activity through a WeakReference, so a pending
     * dialog message does not keep a finished activity reachable. A message whose what is 0 is
     * ignored; any other message finishes the activity only when the handler was built with bClose
     * set to true.
     */
    static class DialogHandler extends android.os.Handler
    {
        private final WeakReference<ReinitActivity> wRef;
        private final boolean bCloseActivity;

        DialogHandler(ReinitActivity reinit, boolean bClose)
        {
            wRef = new WeakReference<>(reinit);
            bCloseActivity = bClose;
        }

        @Override
        public void handleMessage(Message msg)
        {
            ReinitActivity reinit = wRef.get();
            if (msg == null)
                return;

            if (msg.what == 0)
                return;

            // Only the success path in showMessage passes true here, so only the success dialog
            // closes the screen.
            if (bCloseActivity)
                reinit.finish();
        }
    }
    /**
     * The handler of the most recent dialog. It is replaced each time onResume or showMessage
     * shows a dialog with a handler.
     */
    private DialogHandler dlgHandler;

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Disable screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The theme is set before setContentView, so the inflated layout already uses the tablet
        // theme.
        if (Util.isTablet(this))
            setTheme(R.style.AppThemeTablet);

        setContentView(R.layout.activity_reinit);

        Typeface regular18Font = Typeface.createFromAsset(getAssets(), "fonts/t036013t.ttf");
        Typeface regular22Font = Typeface.createFromAsset(getAssets(), "fonts/t036014t.ttf");

        ActionBar actionBar = getActionBar();
        // getActionBar can return null depending on the theme, so the bar is only styled when it
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(226, 0, 116)));
            actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_reinit, null));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // Called before any layout pass, so the margin changes made in place are picked up when
        // the views are first laid out.
        setBackGround();

        TextView lblABTReinit = findViewById(R.id.lblABTReinit);
        lblABTReinit.setTypeface(regular22Font);

        TextView lblInfo = findViewById(R.id.lblInfo);
        lblInfo.setTypeface(regular22Font);

        TextView lblSMT = findViewById(R.id.lblSMT);
        lblSMT.setTypeface(regular22Font);

        TextView lblMail = findViewById(R.id.lblEmail);
        lblMail.setTypeface(regular22Font);

        TextView lblTokenNo = findViewById(R.id.lblTokenNo);
        lblTokenNo.setTypeface(regular22Font);

        Button btnReinit = findViewById(R.id.btnReinit);
        btnReinit.setTypeface(regular18Font);

        OTPEditText txtTokenNo = findViewById(R.id.txtTokenNo);
        txtTokenNo.setTypeface(regular18Font);
        txtTokenNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefills only when a token number is stored. For example, a stored value of "ABCD1234"
        // shows as "1234".
        String tokenNo = Util.getTokenNo();
        if (!Util.isNullOrEmpty(tokenNo))
            txtTokenNo.setText(tokenNo.substring(4)); // strip the four-character prefix from the token number

        OTPEditText txtEmail = findViewById(R.id.txtEmail);
        txtEmail.setTypeface(regular18Font);
        // Pressing Enter in the email field starts the same reinit() path as the button.
        findViewById(R.id.txtEmail).setOnKeyListener(this);

        GUIHelper.registerOnTouchListener(this, findViewById(R.id.layout_reinit));
    }

    /**
     * Changes the existing layout params of the button, the info label and the token-number label
     * in place, setting top margins of 10, 15 and 10. These values are raw pixels, not
     * density-independent units, so their visible size varies with screen density.
     */
    private void setBackGround()
    {
        Button btnReinit = findViewById(R.id.btnReinit);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)btnReinit.getLayoutParams();
        params.topMargin = 10;

        TextView lblInfo = findViewById(R.id.lblInfo);
        params = (ViewGroup.MarginLayoutParams)lblInfo.getLayoutParams();
        params.topMargin = 15;

        TextView lblTokenNo = findViewById(R.id.lblTokenNo);
        params = (ViewGroup.MarginLayoutParams)lblTokenNo.getLayoutParams();
        params.topMargin = 10;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds a dialog that onPause saved. The stored ordinal maps 0, 1 and 2 to Simple,
        // WithIcon and OkCancel, and any other value keeps the Simple default; a stored 2, for
        // example, gives OkCancel.
        if (GUIHelper.wasDialogShowed()) {
            String title = Util.getString(PrefKey.DlgTitle, "");
            String content = Util.getString(PrefKey.DlgMessage, "");
            int iconId = Util.getInt(PrefKey.DlgIconId, 0);
            int type = Util.getInt(PrefKey.DlgType, DialogType.Simple.ordinal());
            DialogType dlgType = DialogType.Simple;

            switch (type) {
                case 0: dlgType = DialogType.Simple; break;
                case 1: dlgType = DialogType.WithIcon; break;
                case 2: dlgType = DialogType.OkCancel; break;
            }

            if (Util.getBoolean(PrefKey.DlgWithHandler, false)) { // any message handler ?
                // restore a message handler that does not close the activity
                dlgHandler = new DialogHandler(this, false);
                GUIHelper.showDialogWithHandler(this, dlgHandler, title, content, iconId, dlgType);
            }
            else { // no message handler, so no action (e.g. activity finish)
                GUIHelper.showDialog(this, title, content, iconId, dlgType);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the showing dialog to preferences and dismisses it, so onResume can show it again
        // after the activity comes back. DlgWithHandler is only written when the dialog has a
        // handler.
        if (GUIHelper.isDialogShowing()) {
            GUIHelper.dismissDialog();
            Util.putBoolean(PrefKey.DlgActive, true);
            Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
            Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
            Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
            Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());
            if (GUIHelper.getHandler() != null)
                Util.putBoolean(PrefKey.DlgWithHandler, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the back arrow. It rebuilds the parent back stack when the parent is not part of
     * this task; otherwise it navigates straight up.
     */
    public void ivBack_onClick(View v)
    {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // Construct the back stack and go up to the parent activity.
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        }
        else {
            // This activity belongs to same task as parent, simply navigate up.
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Reacting only to ACTION_DOWN keeps the matching key-up event from starting a second
        // request. Returning false lets the view still handle the key normally.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    reinit();
                    break;
            }
        }
        return false;
    }

    /**
     * Button click handler; it runs the same validation and request path as the Enter key.
     */
    public void btnReinit_onClick(View v)
    {
        reinit();
    }

    /**
     * Validates the token number first, then the email address. Both are trimmed, so a field
     * holding only spaces counts as empty. On an empty field it shows an error dialog, marks the
     * field, moves focus to the root layout and returns before any request is made. Otherwise it
     * locks the orientation, shows the progress dialog and starts the worker thread.
     */
    private void reinit()
    {
        OTPEditText txtTokenNo = findViewById(R.id.txtTokenNo);
        final String tokenNo = txtTokenNo.getText().toString().trim();

        if (Util.isNullOrEmpty(tokenNo)) {
            GUIHelper.showDialog(this, getString(R.string.dlg_title_reinit_err),
                    getString(R.string.err_reinit_tokenno),
                    R.drawable.error, DialogType.WithIcon);

            txtTokenNo.setError(true);
            findViewById(R.id.layout_reinit).requestFocus();
            return;
        }
        else
            txtTokenNo.setError(false);

        OTPEditText txtEmail = findViewById(R.id.txtEmail);
        final String emailAddress = txtEmail.getText().toString().trim();

        if (Util.isNullOrEmpty(emailAddress)) {
            GUIHelper.showDialog(this, getString(R.string.dlg_title_reinit_err),
                    getString(R.string.err_reinit_email),
                    R.drawable.error, DialogType.WithIcon);

            txtEmail.setError(true);
            findViewById(R.id.layout_reinit).requestFocus();
            return;
        }
        else
            txtEmail.setError(false);

        // The language is read on the UI thread and captured as a final value for the worker
        // thread.
        final String language = Util.getLanguage();
        GUIHelper.showProgressDialog(this, "", getString(R.string.reinit_running));

        // Pins the orientation the screen currently has so that rotating the device during the
        // request does not change the layout. Every branch of the worker thread sets
        // SCREEN_ORIENTATION_USER again once the request ends.
        int orientation = getScreenOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

        // A Handler created without a looper argument binds to the current thread's looper, here
        // the main thread. Posts from the worker therefore run on the UI thread.
        final android.os.Handler handler = new android.os.Handler();
        // start the re-init process as thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the dialog is built with close set to true. Failures add a suffix
                    // to the error text: "(1)" for IOException, the exception message for
                    // OTPException, and "(3)" for anything else. An OTPException with the message
                    // "x", for example, shows the failure text followed by "(x)". Exception is
                    // caught last, so the more specific types are matched first.
                    Transport.reinit(tokenNo, emailAddress, language);
                    showMessage(handler, getString(R.string.dlg_title_reinit), getString(R.string.reinit_successful), R.drawable.ok, true);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                } catch (IOException e) {
                    showMessage(handler, getString(R.string.dlg_title_reinit_err), getString(R.string.err_reinit_failed) + "(1)", R.drawable.error, false);
                    Log.e("reinit", String.valueOf(e.getMessage()));
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                } catch (OTPException e) {
                    showMessage(handler, getString(R.string.dlg_title_reinit_err), getString(R.string.err_reinit_failed) + "(" + e.getMessage() + ")", R.drawable.error, false);
                    Log.e("reinit", String.valueOf(e.getMessage()));
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                } catch (Exception e) {
                    showMessage(handler, getString(R.string.dlg_title_reinit_err), getString(R.string.err_reinit_failed) + "(3)", R.drawable.error, false);
                    Log.e("reinit", String.valueOf(e.getMessage()));
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }
        }).start();
    }

    /**
     * Posts the work to the UI thread because it touches dialogs. It dismisses the progress
     * dialog, creates a new DialogHandler carrying the close flag, and shows an icon dialog wired
     * to that handler.
     */
    private void showMessage(android.os.Handler handler, final String title, final String message, final int iconId, final boolean bCloseActivity)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GUIHelper.getProgressDialog().dismiss();

                dlgHandler = new DialogHandler(ReinitActivity.this, bCloseActivity);
                GUIHelper.showDialogWithHandler(ReinitActivity.this, dlgHandler, title, message, iconId, DialogType.WithIcon);
            }
        });
    }

    // Determines the current screen orientation so it can be locked while the re-init runs.
    private int getScreenOrientation()
    {
        // Compares the rotation with the current pixel size to work out the device's natural
        // orientation, then maps the rotation to an ActivityInfo orientation constant.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            // On a portrait-natural phone turned a quarter turn, the rotation is ROTATION_90 and
            // width is greater than height, so this branch returns LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_0:
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Also covers square screens, where height equals width. On a landscape-natural
            // tablet, ROTATION_0 gives LANDSCAPE and ROTATION_90 gives PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Returns true so the options menu is shown, but it adds no items to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
}
