/*
 * Drives first-time token activation. The user enters an activation code, an email address, and a
 * PIN and a PUK, each typed twice. activate() checks these in a fixed order and stops at the first
 * failure with an error dialog and a marked field. When all checks pass, it shows a progress
 * dialog, locks the screen orientation and starts a worker thread that creates and saves the local
 * store, asks Transport for a token number and writes the preferences. showMessage then posts the
 * outcome to a Handler made on the UI thread; onPause and onResume carry a showing dialog across a
 * pause through preference keys.
 */
package de.meldalio.otpsmarttoken;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.util.DataException;
import de.meldalio.util.OTPException;
import de.meldalio.util.PrefKey;
import de.meldalio.util.Transport;
import de.meldalio.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Implements OnKeyListener so the activity itself can listen for the Enter key on the last PUK
 * field.
 */
public class ActivationActivity extends Activity implements OnKeyListener
{
  /**
   * Handler of the current result dialog. showMessage and onResume replace it, and onResume also
   * reads its close flag.
   */
  private DialogHandler dlgHandler;
  /**
   * The four PIN/PUK fields are kept as fields because the focus listeners and the two mismatch
   * checks in activate() mark them, sometimes two at once.
   */
  private OTPEditText txtPin;
  private OTPEditText txtPinRe;
  private OTPEditText txtPuk;
  private OTPEditText txtPukRe;


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);      // prevent screen capture

    // The theme is set before setContentView so the inflated layout already uses it.
    if (Util.isTablet(this)) { setTheme(R.style.AppThemeTablet); }

    setContentView(R.layout.activity_activation);

    // The value typeface goes to input fields and buttons, the label typeface to the static texts.
    Typeface tfValue = Typeface.createFromAsset(getAssets(), "fonts/t036013t.ttf");
    Typeface tfLabel = Typeface.createFromAsset(getAssets(), "fonts/t036014t.ttf");

    // getActionBar() can return null when the theme has no action bar, hence the check before
    // styling it.
    if (getActionBar() != null)
    {
      getActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xE2, 0x00, 0x74)));
      getActionBar().setDisplayShowHomeEnabled(false);
      getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getActionBar().setCustomView(R.layout.action_bar_activation);
    }

    TextView txtView = findViewById(R.id.lblABTActivation);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblWelcome);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblInfo);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblActivationCode);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblEmail);
    txtView.setTypeface(tfLabel);

    OTPEditText edtView = findViewById(R.id.txtActivationCode);
    edtView.setTypeface(tfValue);
    // Masks the activation code like a password; the email field keeps the input type from its
    // layout.
    edtView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    edtView = findViewById(R.id.txtEmail);
    edtView.setTypeface(tfValue);

    txtView = findViewById(R.id.lblPin);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblPinRe);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblPuk);
    txtView.setTypeface(tfLabel);

    txtView = findViewById(R.id.lblPukRe);
    txtView.setTypeface(tfLabel);

    // Each focus listener clears the field's error mark when the user enters the field again,
    // after activate() marked it and moved focus to the layout.
    txtPin = findViewById(R.id.txtPin);
    txtPin.setTypeface(tfValue);
    txtPin.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus) { txtPin.setError(false); }
      }
    });

    txtPinRe = findViewById(R.id.txtPinRe);
    txtPinRe.setTypeface(tfValue);
    txtPinRe.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus) { txtPinRe.setError(false); }
      }
    });

    txtPuk = findViewById(R.id.txtPuk);
    txtPuk.setTypeface(tfValue);
    txtPuk.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus) { txtPuk.setError(false); }
      }
    });

    txtPukRe = findViewById(R.id.txtPukRe);
    txtPukRe.setTypeface(tfValue);
    txtPukRe.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus) { txtPukRe.setError(false); }
      }
    });

    Button btnActivate = findViewById(R.id.btnActivate);
    btnActivate.setTypeface(tfValue);

    Button btnReInit = findViewById(R.id.btnReinit);
    btnReInit.setTypeface(tfValue);

    ImageView ivDataSec = findViewById(R.id.ivDataSec);
    ivDataSec.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Records the status string "actvActivate" before leaving, as the imprint link also does.
        Util.setAppStatus("actvActivate");
        Intent intent = new Intent(ActivationActivity.this, DataSecActivity.class);
        startActivity(intent);
      }
    });

    ImageView ivImprint = findViewById(R.id.ivImprint);
    ivImprint.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Util.setAppStatus("actvActivate");
        Intent intent = new Intent(ActivationActivity.this, ImprintActivity.class);
        startActivity(intent);
      }
    });

    // On phones both icons get a size from the screen width in setIconSize; tablets keep the
    // layout size.
    if (!Util.isTablet(this))
    {
      setIconSize(ivDataSec);
      setIconSize(ivImprint);
    }

    // Only the last field reacts to Enter, so pressing Enter there submits the whole form through
    // onKey.
    findViewById(R.id.txtPukRe).setOnKeyListener(this);
    // Touch handling for the whole form layout is handed to GUIHelper.
    GUIHelper.registerOnTouchListener(this, findViewById(R.id.layout_activation));
  }


  @Override
  protected void onResume()
  {
    super.onResume();

    // Rebuilds a dialog that onPause saved, reading title, message, icon and type from the
    // preference keys written there.
    if (GUIHelper.wasDialogShowed())
    {
      String sDlgTitle = Util.getString(PrefKey.DlgTitle, "");
      String sDlgMessage = Util.getString(PrefKey.DlgMessage, "");
      int iconId = Util.getInt(PrefKey.DlgIconId, 0);
      DialogType dialogType = DialogType.Simple;
      // The type is stored as an ordinal, so these cases must stay in step with DialogType's
      // declaration order. Any unknown number falls back to Simple.
      int dlgTypeId = Util.getInt(PrefKey.DlgType, DialogType.Simple.ordinal());

      switch (dlgTypeId)
      {
        case 0: dialogType = DialogType.Simple; break;
        case 1: dialogType = DialogType.WithIcon; break;
        case 2: dialogType = DialogType.OkCancel;
      }

      // DlgWithHandler tells whether the saved dialog came from showMessage. Such a dialog again
      // gets a DialogHandler whose messages can close this activity.
      if (Util.getBoolean(PrefKey.DlgWithHandler, false))
      {
        // The recreated handler keeps the close flag of the one it replaces, so confirming a
        // restored success dialog still moves on to MainActivity.
        dlgHandler = new DialogHandler(this, dlgHandler != null && dlgHandler.bCloseActivity);
        GUIHelper.showDialogWithHandler(this, dlgHandler, sDlgTitle, sDlgMessage, iconId, dialogType);
      }
      else
      {
        GUIHelper.showDialog(this, sDlgTitle, sDlgMessage, iconId, dialogType);
      }
    }
  }


  @Override
  protected void onPause()
  {
    super.onPause();

    // A showing dialog is dismissed and its content saved, so onResume can show it again after the
    // pause.
    if (GUIHelper.isDialogShowing())
    {
      GUIHelper.dismissDialog();
      Util.putBoolean(PrefKey.DlgActive, true);
      Util.putString(PrefKey.DlgTitle, GUIHelper.getTitle());
      Util.putString(PrefKey.DlgMessage, GUIHelper.getMessage());
      Util.putInt(PrefKey.DlgIconId, GUIHelper.getIconId());
      Util.putInt(PrefKey.DlgType, GUIHelper.getDialogType().ordinal());

      // Only dialogs shown with a handler, that is the result dialogs from showMessage, are marked
      // here.
      if (GUIHelper.getHandler() != null)  { Util.putBoolean(PrefKey.DlgWithHandler, true); }
    }
  }


  /**
   * Adjusts a square icon's layout size to the display width. The suppression covers the
   * deprecated getDefaultDisplay and getMetrics calls.
   */
  @SuppressWarnings("deprecation")
  private void setIconSize(ImageView icon)
  {
    // Sizes are raw pixels taken from the screen width. A width of 480 or less gives 64x64, 481 to
    // 1079 gives 96x96, and 1080 or more keeps the layout's size. For example, a width of 720
    // gives 96.
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();

    if (metrics.widthPixels <= 480)
    {
      layoutParams.width = 64;
      layoutParams.height = 64;
    }

    if (metrics.widthPixels > 480 && metrics.widthPixels < 1080)
    {
      layoutParams.width = 96;
      layoutParams.height = 96;
    }

    icon.setLayoutParams(layoutParams);
  }


  /**
   * Opens the help page in a browser via ACTION_VIEW. It picks the German page when the default
   * locale's language is "de" and the English page otherwise.
   */
  public void ivWebInfo_onClick(View v)
  {
    String sUrl = "";

    if (Locale.getDefault().getLanguage().equals("de"))
    {
      sUrl = "https://app.example/help.html";
    }
    else
    {
      sUrl = "https://app.example/help_en.html";
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(sUrl));
    startActivity(intent);
  }


  /**
   * Starts ReinitActivity on top of this one without finishing it.
   */
  public void btnReinit_onClick(View v)
  {
    Intent intent = new Intent(this, ReinitActivity.class);
    startActivity(intent);
  }


  /**
   * Calls activate() on Enter key-down only, so the matching key-up does not start a second run.
   * Returning false leaves the event unconsumed for normal handling.
   */
  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {
      if (keyCode == KeyEvent.KEYCODE_ENTER)
      {
        activate();
      }
    }

    return false;
  }


  /**
   * The button and the Enter key share the same activate() path.
   */
  public void btnActivate_onClick(View v)
  {
    activate();
  }


  /**
   * Checks fields in a fixed order: code, email, PIN present, PIN length, PIN retype present, PUK
   * present, PUK length, PUK retype present, PIN match, PUK match. At the first failure it shows
   * an error dialog, marks the field, moves focus to the layout and returns. The background
   * activation starts only when every check passes.
   */
  private void activate()
  {
    OTPEditText txtView = findViewById(R.id.txtActivationCode);

    // Code and email are trimmed before the empty check, so input made only of whitespace counts
    // as empty. PIN and PUK are taken untrimmed.
    if (Util.isNullOrEmpty(txtView.getText().toString().trim()))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_code_empty), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);
    txtView = findViewById(R.id.txtEmail);

    if (Util.isNullOrEmpty(txtView.getText().toString().trim()))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_email_empty), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);
    txtView = findViewById(R.id.txtPin);
    final String sPIN = txtView.getText().toString();

    if (Util.isNullOrEmpty(sPIN))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_pin_empty), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);

    // The PIN needs at least 4 characters. For example, "123" fails here with err_pin_length,
    // while "1234" passes.
    if (sPIN.length() < 4)
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_pin_length), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);
    txtView = findViewById(R.id.txtPinRe);
    final String sPinRe = txtView.getText().toString();

    if (Util.isNullOrEmpty(sPinRe))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_pin_retype), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);
    txtView = findViewById(R.id.txtPuk);
    final String sPUK = txtView.getText().toString();

    if (Util.isNullOrEmpty(sPUK))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_puk_empty), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);

    // The PUK needs at least 8 characters, so a 7-character PUK stops here with err_puk_length.
    if (sPUK.length() < 8)
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_puk_length), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);
    txtView = findViewById(R.id.txtPukRe);
    final String sPukRe = txtView.getText().toString();

    if (Util.isNullOrEmpty(sPukRe))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_puk_retype), R.drawable.error, DialogType.WithIcon);
      txtView.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtView.setError(false);

    // The comparison is exact and case-sensitive. On a mismatch both PIN fields are marked, not
    // just the retype field.
    if (!sPIN.equals(sPinRe))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_pin_check), R.drawable.error, DialogType.WithIcon);
      txtPin.setError(true);
      txtPinRe.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    txtPin.setError(false);
    txtPinRe.setError(false);

    if (!sPUK.equals(sPukRe))
    {
      GUIHelper.showDialog(this, getString(R.string.dlg_title_actv_err), getString(R.string.err_puk_check), R.drawable.error, DialogType.WithIcon);
      txtPuk.setError(true);
      txtPukRe.setError(true);
      findViewById(R.id.layout_activation).requestFocus();
      return;
    }

    // From here the flow is asynchronous. The progress dialog stays up until showMessage dismisses
    // it on the UI thread.
    GUIHelper.showProgressDialog(this, "", getString(R.string.actv_running));

    // lock the screen orientation
    int orientation = getScreenOrientation();
    // The lock stays until a result path in the worker thread sets SCREEN_ORIENTATION_USER, so a
    // rotation cannot recreate the activity while activation runs.
    if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
    else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
    else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); }
    else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); }

    // Created on the UI thread, since activate() runs from a click or key event. The Runnables
    // that showMessage posts to it therefore run on the UI thread.
    final Handler handler = new Handler();

    // Network and file work run off the UI thread. The success path and each catch block end in
    // showMessage and release the orientation lock.
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        String sTokenNo = "";
        String sTransportMessage = "";
        String sAppVersion = "";
        String sOSVersion = "";
        String sDeviceName = "";
        String sLanguage = "";

        // The local store is created and saved before the server is contacted. Any later failure
        // must therefore undo it, which the catch blocks do with deleteData and deleteSettings.
        try
        {
          // create the files for storing the data
          Util.createStoreData(getApplicationContext(), sPIN, sPUK);
          // saves the data
          Util.saveData(ActivationActivity.this);

          // receive the token no via Transport
          EditText txtView = findViewById(R.id.txtActivationCode);
          // Views are read from the worker thread; trim() removes surrounding whitespace, as the
          // checks in activate() do.
          String sActivationCode = txtView.getText().toString().trim();

          // These device and app details are sent with the activation request. The app and OS
          // versions are also stored after success.
          sTransportMessage = Util.createTransportMessage();
          sAppVersion = Util.getAppVersion(ActivationActivity.this);
          sOSVersion = Util.getOSVersion();
          sDeviceName = Util.getDeviceName();
          sLanguage = Util.getLanguage();

          txtView = findViewById(R.id.txtEmail);
          String sEmail = txtView.getText().toString().trim();
          // A blocking call whose exceptions land in the catch blocks below.
          sTokenNo = Transport.activate(sActivationCode, sTransportMessage, sAppVersion, sOSVersion, sDeviceName, sEmail, sLanguage);

          if (Util.isNullOrEmpty(sTokenNo))
          {
            // A null or empty token number counts as failure. Thrown as OTPException, it reaches
            // the (2) catch and rolls back the store.
            throw new OTPException(getString(R.string.err_actv_falied_tokenno));
          }

          // write pref
          Util.putString(PrefKey.TokenNo, sTokenNo);
          // TokenNo, Activated and the setting defaults are written only after a token number
          // arrived. Code usage, auto copy and fingerprint start off, and the OTP dialog starts
          // on.
          Util.putBoolean(PrefKey.CodeUsage, false);
          Util.putBoolean(PrefKey.OtpAutoCopy, false);
          Util.putBoolean(PrefKey.OtpDialog, true);
          Util.putBoolean(PrefKey.FingerprintUsage, false);
          Util.putString(PrefKey.AppStatus, "otp");
          Util.putBoolean(PrefKey.Activated, true);
          Util.putString(PrefKey.AppVersion, sAppVersion);
          Util.putString(PrefKey.OSVersion, sOSVersion);

          // show dialog, if activation worked
          showMessage(handler, getString(R.string.dlg_title_actv), getString(R.string.actv_successful), R.drawable.ok, true);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (NoSuchAlgorithmException e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          // Every catch rolls back the same way and differs only in the number appended to the
          // message. The shown text thus tells which exception type hit: 1 algorithm, 2 OTP, 3
          // data, 4 I/O, 5 package lookup, 6 anything else.
          Util.deleteSettings();

          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(1)", R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (OTPException e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          Util.deleteSettings();

          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(2)", R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (DataException e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          Util.deleteSettings();

          // For data errors the exception message follows "(3)" directly in the shown text, with
          // no separator.
          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(3)" + e.getMessage(), R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (IOException e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          Util.deleteSettings();

          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(4)", R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (PackageManager.NameNotFoundException e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          Util.deleteSettings();

          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(5)", R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch (Exception e)
        {
          // delete the files and preferences we made
          Util.deleteData(ActivationActivity.this);
          // The catch-all comes last, so the more specific handlers above take precedence. Its
          // exception message is shown inside the parentheses; for example, a message X gives "(6,
          // X)".
          Util.deleteSettings();

          Log.e("otp", "Activation: " + e.getMessage());
          // show error dialog
          showMessage(handler, getString(R.string.dlg_title_actv_err), getString(R.string.err_actv_failed) + "(6, " + e.getMessage() + ")", R.drawable.error, false);
          // die Sperre der Bildschirm-Rotation aufheben
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
      }
    });
    // start() returns at once, so activate() ends while the worker is still running.
    thread.start();
  }


  /**
   * Called from the worker thread, but it only posts. The Runnable dismisses the progress dialog
   * and shows the result dialog on the handler's thread. bCloseActivity is true only on success,
   * so only then can the DialogHandler move on to MainActivity.
   */
  private void showMessage(final Handler handler, final String sTitle, final String sMessage, final int iconId, final boolean bCloseActivity)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // dismiss the progress dialog and show the result dialog
        GUIHelper.getProgressDialog().dismiss();
        // Stored in the field so that onResume can restore the dialog with the same close flag
        // after a pause.
        dlgHandler = new DialogHandler(ActivationActivity.this, bCloseActivity);
        GUIHelper.showDialogWithHandler(ActivationActivity.this, dlgHandler, sTitle, sMessage, iconId, DialogType.WithIcon);
      }
    });
  }


  /**
   * Maps the current display rotation to an ActivityInfo.SCREEN_ORIENTATION_* constant, accounting
   * for devices whose natural orientation is landscape. Example: a tablet at ROTATION_0 with width
   * 1280 > height 800 takes the else branch and yields LANDSCAPE, not PORTRAIT.
   */
  private int getScreenOrientation()
  {
    // The rotation is relative to the device's natural orientation, so it is combined with the
    // current width and height to tell portrait from landscape.
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    int height = displayMetrics.heightPixels;
    // Stays LANDSCAPE if getRotation returns a value outside the four Surface constants, so the
    // caller then locks to landscape.
    int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    // if the device's natural orientation is portrait
    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
       (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
    {
      // Natural portrait branch. For example, a 1080x1920 phone turned to ROTATION_90 reports
      // width 1920 > height 1080, lands here and gives LANDSCAPE.
      switch (rotation)
      {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          break;
      }
    }
    else
    {
      // Natural landscape branch, where quarter turns swap the meaning: ROTATION_90 gives PORTRAIT
      // and ROTATION_270 gives REVERSE_PORTRAIT.
      switch (rotation)
      {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        default:
          break;
      }
    }

    return orientation;
  }


  /**
   * Adds no menu items. Returning true only allows the options menu to be displayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }


  /**
   * A static nested class holding only a weak reference, so queued messages do not keep a finished
   * activity from being collected.
   */
  static class DialogHandler extends Handler
  {
    private final WeakReference<ActivationActivity> wRef;
    /**
     * True only for the success dialog; then a message leads on to MainActivity.
     */
    private final boolean bCloseActivity;


    DialogHandler(ActivationActivity activity, boolean bCloseActivity)
    {
      wRef = new WeakReference<ActivationActivity>(activity);
      this.bCloseActivity = bCloseActivity;
    }


    @Override
    public void handleMessage(Message msg)
    {
      ActivationActivity activity = wRef.get();

      // A message with what 0 does nothing. Any other value closes this activity when
      // bCloseActivity is set.
      if (msg == null) { return; }
      if (msg.what == 0) { return; }

      if (bCloseActivity)
      {
        // Sets the status "actvMain", finishes this activity and starts MainActivity, so the
        // activation screen is removed from the back stack.
        Util.setAppStatus("actvMain");
        activity.finish();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
      }
    }

  }
}
