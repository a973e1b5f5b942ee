package de.meldalio.otpsmarttoken;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meldalio.util.DataException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

/**
 * Class which provides a possibility to enter a PUK.
 */
public class PukActivity extends Activity implements View.OnKeyListener {

    /**
     * Shown when attempts have been used; hidden on a fresh counter of 10, reshown after a failed
     * try.
     */
    private TextView lblAttempts;
    private OTPEditText txtPuk;
    private Context appCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appCtx = getApplication();

        // Disable screen capturing
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // If tablet, use the tablet theme
        if (Util.isTablet(this))
            setTheme(R.style.AppThemeTablet);

        setContentView(R.layout.activity_puk);

        // Field and button text use the first font, labels the second.
        Typeface fontTextField = Typeface.createFromAsset(getAssets(), "fonts/t036013t.ttf");
        Typeface fontLabel = Typeface.createFromAsset(getAssets(), "fonts/t036014t.ttf");

        // Set up the action bar
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(226, 0, 116)));
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar_puk);
        }

        // Screen layout checker
        setBackGround();

        // Set font of the action bar title
        ((TextView) findViewById(R.id.lblABTPuk)).setTypeface(fontLabel);

        // Set fonts
        ((TextView) findViewById(R.id.lblPuk)).setTypeface(fontLabel);
        txtPuk = findViewById(R.id.txtPuk);
        txtPuk.setTypeface(fontTextField);
        // Focusing the PUK field clears the red error state set by a failed verification.
        txtPuk.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtPuk.setError(false);
                }
            }
        });

        ((TextView) findViewById(R.id.lblInfo)).setTypeface(fontLabel);
        lblAttempts = findViewById(R.id.lblAttempts);
        lblAttempts.setTypeface(fontLabel);

        Button b = findViewById(R.id.btnUnlock);
        b.setTypeface(fontTextField);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPuk();
            }
        });
        TextView txtAttempts = findViewById(R.id.txtAttempts);
        txtAttempts.setTypeface(fontLabel);

        // Check the application status (a deactivated app can only be
        // reactivated)
        if (Util.getBoolean(PrefKey.Activated, false)) {
            ((TextView) findViewById(R.id.lblAppDeactivated)).setVisibility(
                    android.view.View.INVISIBLE);

            // Display the correct number of PUK attempts left
            try {
                // Remaining PUK attempts are read from storage; 10 means none have been used yet.
                int fbz = Util.getPUKFbz(appCtx);
                // Any value outside 1..10 is displayed as 0 remaining attempts.
                if (fbz > 0 && fbz <= 10) {
                    // With a full counter there is nothing to warn about, so the attempt label and
                    // count stay hidden.
                    if (fbz == 10) {
                        // Hide the attempts label if there was no unlock
                        // attempt (necessary if the PUK screen has to be
                        // shown)
                        lblAttempts.setVisibility(android.view.View.INVISIBLE);
                        txtAttempts.setVisibility(android.view.View.INVISIBLE);
                    }
                    txtAttempts.setText(String.valueOf(fbz));
                } else {
                    txtAttempts.setText("0");
                }
            } catch (DataException e) {
                // The "(0)" suffix tells this read failure apart from the one in verifyPuk, which
                // shows "(1)".
                GUIHelper.showDialog(this, getString(R.string.dlg_title_puk_err),
                        getString(R.string.err_data) + "(0)", R.drawable.error,
                        DialogType.WithIcon);
            }
        } else {
            // An app that is not marked activated only shows the deactivated notice with input and
            // button disabled.
            deactivateApplication();
        }

        // Register the OnKeyListener for the PUK field
        findViewById(R.id.txtPuk).setOnKeyListener(this);

        // Registers the onTouchListener to the whole layout
        // so the keyboard can be closed on user interaction
        GUIHelper.registerOnTouchListener(this, findViewById(R.id.layout_puk));
    }

    /**
     * Method which sets the appropriate values depending on the screen layout
     * of the current device (only applies for phones)
     */
    private void setBackGround() {
        // Only small, normal or undefined screen sizes get these tighter margins; larger layouts
        // keep the values from the XML.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            TextView lblAppDeactivated = findViewById(R.id.lblAppDeactivated);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lblAppDeactivated.getLayoutParams();
            params.topMargin = 5;

            LinearLayout llAtempts = findViewById(R.id.linearLayoutAttempts);
            params = (ViewGroup.MarginLayoutParams) llAtempts.getLayoutParams();
            params.topMargin = 20;

            Button b = findViewById(R.id.btnUnlock);
            params = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
            params.topMargin = 10;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for active dialogs and show them again if necessary
        if (GUIHelper.wasDialogShowed()) {
            // Restores a dialog that onPause closed and saved, so it reappears after rotation or
            // returning to the app.
            String title = Util.getString(PrefKey.DlgTitle, "");
            String message = Util.getString(PrefKey.DlgMessage, "");
            int iconId = Util.getInt(PrefKey.DlgIconId, 0);
            int chosenType = Util.getInt(PrefKey.DlgType, DialogType.Simple.ordinal());
            DialogType type = DialogType.Simple;

            // The stored value is the DialogType ordinal written in onPause; an unknown number
            // falls back to Simple.
            switch (chosenType) {
                case 0:
                    type = DialogType.Simple;
                    break;
                case 1:
                    type = DialogType.WithIcon;
                    break;
                case 2:
                    type = DialogType.OkCancel;
                    break;
            }

            GUIHelper.showDialog(PukActivity.this, title, message, iconId, type);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Check for a possible dialog that has to be closed
        if (GUIHelper.isDialogShowing()) {
            // The dialog is dismissed here and its contents saved so onResume can rebuild it.
            GUIHelper.dismissDialog();
            Util.putBoolean(PrefKey.DlgActive, true);
            Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
            Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
            Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
            Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    verifyPuk();
                    // Returning false leaves the Enter key for the field's default handling after
                    // the check runs.
                    return false;
            }
        }
        return false;
    }

    private void verifyPuk() {
        OTPEditText txt = findViewById(R.id.txtPuk);
        final String puk = txt.getText().toString();
        boolean puk_ok = false;

        // Check if input fields are empty
        if (Util.isNullOrEmpty(puk)) {
            GUIHelper.showDialog(this, getString(R.string.dlg_title_puk),
                    getString(R.string.err_puk_empty), R.drawable.error,
                    DialogType.WithIcon);

            // Set PUK text field into error mode
            txt.setError(true);
            // Just to remove the focus from the input field
            // (needed for tablets so the keyboard won't be shown again after
            // dismissing the dialog)
            findViewById(R.id.layout_puk).requestFocus();
            // An empty entry returns before the counter is read, so it costs no attempt.
            return;
        }

        // Check size of the input (has to be 8 characters long)
        if (puk.length() != 8) {
            GUIHelper.showDialog(this, getString(R.string.dlg_title_puk),
                    getString(R.string.err_puk_length), R.drawable.error,
                    DialogType.WithIcon);

            // Set PUK text field into error mode
            txt.setError(true);
            // Just to remove the focus from the input field
            // (needed for tablets so the keyboard won't be shown again after
            // dismissing the dialog)
            findViewById(R.id.layout_puk).requestFocus();
            return;
        }

        // Check if there are PUK attempts left
        TextView txtAttempts = findViewById(R.id.txtAttempts);
        try {
            int fbz = Util.getPUKFbz(appCtx);
            // With no attempts left nothing is checked, puk_ok stays false and the app is
            // deactivated below.
            if (fbz > 0) {
                if (Util.isPUKValid(appCtx, puk)) {
                    // A correct PUK resets the counter to the full 10 attempts.
                    Util.setPUKFbz(appCtx, 10);
                    Util.setCurrentPUK(puk);
                    puk_ok = true;
                } else {
                    // The decremented count is saved before any feedback, so closing the app now
                    // cannot restore the attempt. Example: 3 stored becomes 2.
                    Util.setPUKFbz(appCtx, --fbz);

                    if (fbz > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);

                        GUIHelper.showDialog(this, getString(R.string.dlg_title_puk),
                                getString(R.string.err_puk_failed), R.drawable.error,
                                DialogType.WithIcon);

                        // Make the label and TextView visible as long as there
                        // are some attempts left
                        lblAttempts.setVisibility(android.view.View.VISIBLE);
                        txtAttempts.setVisibility(android.view.View.VISIBLE);
                        // The count is read back from storage so the display matches what was
                        // persisted.
                        txtAttempts.setText(String.valueOf(Util.getPUKFbz(appCtx)));
                        txt.setText("");

                        // Set PUK text field into error mode
                        txt.setError(true);
                        // Just to remove the focus from the input field
                        // (needed for tablets so the keyboard won't be shown
                        // again after dismissing the dialog)
                        findViewById(R.id.layout_puk).requestFocus();
                        return;
                    } else {
                        txtAttempts.setText("0");
                        // The last failed attempt erases stored data and settings; after this the
                        // app needs reactivation.
                        Util.deleteData(this);
                        Util.deleteSettings();
                        puk_ok = false;
                        GUIHelper.showDialog(this, getString(R.string.dlg_title_puk),
                                getString(R.string.err_puk_failed_final),
                                R.drawable.error, DialogType.WithIcon);
                    }
                }
            }
        } catch (DataException e) {
            GUIHelper.showDialog(this, getString(R.string.dlg_title_puk_err),
                    getString(R.string.err_data) + "(1)", R.drawable.error,
                    DialogType.WithIcon);
            return;
        }

        if (puk_ok) {
            // finish() is called before reading the saved state; with no state it is called again
            // and MainActivity started.
            finish();

            // If there is no saved state, set it to MainActivity
            String state = Util.getAppStatus();
            if (Util.isNullOrEmpty(state)) {
                Util.setAppStatus("actvMain");
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return;
            }

            // Set new activity state to last visited activity
            switch (state) {
                case "actvMainPaused":
                    Util.setAppStatus("actvMain");
                    break;
                case "actvInfoPaused":
                    Util.setAppStatus("actvInfo");
                    break;
                case "actvDataSecPaused":
                    Util.setAppStatus("actvDataSec");
                    break;
                case "actvSettingsPaused":
                    Util.setAppStatus("actvSettings");
                    break;
                case "actvImprintPaused":
                    Util.setAppStatus("actvImprint");
                    break;
            }
        } else {
            // Reached after the final failure or when no attempts were left.
            deactivateApplication();
        }
    }

    /**
     * Deactivates the application, i.e. the user input fields and buttons are
     * disabled.
     */
    private void deactivateApplication() {
        // Reset application status
        Util.setAppStatus("");
        // Clearing the activated flag makes later launches open straight into this deactivated
        // state.
        Util.putBoolean(PrefKey.Activated, false);

        TextView lblAppDeactivated = findViewById(R.id.lblAppDeactivated);
        lblAppDeactivated.setVisibility(android.view.View.VISIBLE);

        // Disable user interaction
        ((TextView) findViewById(R.id.txtPuk)).setEnabled(false);
        ((Button) findViewById(R.id.btnUnlock)).setEnabled(false);

        // Mirror of setBackGround: only larger screens get the wider margins for the deactivated
        // layout.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lblAppDeactivated.getLayoutParams();
            params.topMargin = 30;
            LinearLayout llAtempts = findViewById(R.id.linearLayoutAttempts);
            params = (ViewGroup.MarginLayoutParams) llAtempts.getLayoutParams();
            params.topMargin = 120;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items, so the menu stays empty.
        return true;
    }
}
