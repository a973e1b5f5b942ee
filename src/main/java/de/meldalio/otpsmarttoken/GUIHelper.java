/*
 * Keeps one app-wide alert dialog and one progress dialog in static fields, and builds modal alert
 * dialogs with one of three button layouts. showDialog and showDialogWithHandler both record the
 * last title, message, icon and type, show the dialog, and then set the flag PrefKey.DlgActive to
 * true through Util. Every button listener sets that flag back to false. So wasDialogShowed
 * reports the stored flag, while isDialogShowing checks the live dialog object. The handler
 * variant reports OK to the caller's Handler as message what 1 and Cancel as 0. A separate helper
 * hides the soft keyboard when a view is touched.
 */
package de.meldalio.otpsmarttoken;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import de.meldalio.util.PrefKey;
import de.meldalio.util.Util;

// -------------------------------------------------------------------------
/**
 * mobileID app helper Class for all dialygs, handling of the keypad being shown/hidden
 */
//-------------------------------------------------------------------------
public class GUIHelper {
	// ~ Data members ..........................................................
	private static String title;
	private static String message;
	private static int iconId;
	private static DialogType dialogType;
	/**
	 * Holds the dialog last opened by showProgressDialog; each call replaces the reference.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * The most recently built alert dialog. Each show call overwrites it without dismissing the
	 * earlier one, so isDialogShowing and dismissDialog act only on the latest.
	 */
	private static AlertDialog dialog;
	/**
	 * Set to null by showDialog and to the caller's handler by showDialogWithHandler. The click
	 * listeners use the captured parameter, not this field.
	 */
	private static Handler handler;
	
	// ~ Properties ............................................................
	public static String getTitle() {
		return title;
	}
	public static void setTitle(String value) {
		title = value;
	}
	// ..........................................................
	public static String getMessage() {
		return message;
	}
	public static void setMessage(String value) {
		message = value;
	}	
	// ..........................................................
	public static int getIconId() {
		return iconId;
	}	
	public static void setIconId(int value) {
		iconId = value;
	}	
	// ..........................................................
	public static DialogType getDialogType() {
		return dialogType;
	}	
	public static void setDialogType(DialogType value) {
		dialogType = value;
	}
	// ..........................................................
	public static Handler getHandler() {
		return handler;		
	}
	public static void setHandler(Handler value) {
		handler = value;
	}
	// ..........................................................
	public static ProgressDialog getProgressDialog() {
		return progressDialog;		
	}	
	private static void setProgressDialog(ProgressDialog dlg) {
		GUIHelper.progressDialog = dlg;
	}

	
	// ~ Methods ...............................................................

	// ----------------------------------------------------------
	public static void showDialog(Activity parent, final String aTitle, final String aMessage, int rIconId, final DialogType dlgType) {
		// Clears a handler left by an earlier showDialogWithHandler call, so getHandler returns
		// null while a dialog built here is up.
		handler = null;
		title = aTitle;
		message = aMessage;
		iconId = rIconId;
		dialogType = dlgType;

		// create dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
		// The back key and outside taps cannot close the dialog. It stays up until a button
		// listener runs and resets DlgActive, or until dismissDialog closes it and leaves the flag
		// true.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(aTitle);
		dialogBuilder.setMessage(aMessage);
		// add buttons and icon
		switch (dlgType) {
		case Simple:
			// only an 'Ok' Button
			dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});
			break;
		case OkCancel:
			// 'Ok" and 'Cancel' Button; no handler defined
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No cancel call is needed here; an AlertDialog button closes the dialog by
					// itself after its listener returns.
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});		
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});
			break;
		case WithIcon:
			// create dialog with icon; no handler defined
			dialogBuilder.setIcon(ContextCompat.getDrawable(parent, rIconId));
			dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});

			break;
		// Any other type gets no button, so this non-cancelable dialog stays open until
		// dismissDialog is called.
		default:
			break;
		}

		// show dialog
		dialog = dialogBuilder.create();
		dialog.show();
		// Set after show(), so the flag is true while the dialog is on screen; each button
		// listener writes false again.
		Util.putBoolean(PrefKey.DlgActive, true);
	}
	
	// ----------------------------------------------------------
	public static void showDialogWithHandler(Activity parent, Handler parentHandler, final String aTitle, final String aMessage, int rIconId, final DialogType dlgType) {
		handler = parentHandler;
		title = aTitle;
		message = aMessage;
		iconId = rIconId;
		dialogType = dlgType;

		// create dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(aTitle);
		dialogBuilder.setMessage(aMessage);
		// add buttons and icon
		switch (dlgType) {
		case Simple:
			// only an 'Ok' Button; handler defined
			dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// what = 1 tells the caller OK was pressed; the Cancel button below sends 0.
					// The message is posted before the dialog closes.
					parentHandler.sendEmptyMessage(1);
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});
			break;
		case OkCancel:
			// 'Ok" and 'Cancel' Button; handler defined
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					parentHandler.sendEmptyMessage(1);
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});		
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					parentHandler.sendEmptyMessage(0);
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});
			break;
		case WithIcon:
			// create dialog with icon; handler defined
			dialogBuilder.setIcon(ContextCompat.getDrawable(parent, rIconId));
			dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					parentHandler.sendEmptyMessage(1);
					dialog.cancel();
					Util.putBoolean(PrefKey.DlgActive, false);
				}
			});

			break;
		default:
			break;
		}

		// show dialog	
		dialog = dialogBuilder.create();
		dialog.show();
		Util.putBoolean(PrefKey.DlgActive, true);
	}
	
	// ----------------------------------------------------------
	public static boolean isDialogShowing() {
		// False before any dialog was created. Unlike wasDialogShowed, this checks the dialog
		// object, not the stored flag.
		return dialog != null && dialog.isShowing();
	}

	// ----------------------------------------------------------
	public static boolean wasDialogShowed() {
		// Reads the flag written by the show methods, with false when it was never set. It stays
		// true if the dialog was closed without a button click.
		return Util.getBoolean(PrefKey.DlgActive, false);
	}
	
	// ----------------------------------------------------------
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			// Does not reset DlgActive, so wasDialogShowed still returns true afterwards.
			dialog.dismiss();
		}
	}

	// ----------------------------------------------------------
	public static void showProgressDialog(Context context, String aTitle, String aMessage) {
		// ProgressDialog.show creates and displays the dialog in one step.
		setProgressDialog(ProgressDialog.show(context, aTitle, aMessage));
	}	

	// ----------------------------------------------------------
	public static void registerOnTouchListener(final Activity activity, View parent) {
		// Hides the soft keyboard whenever the given view is touched
		parent.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = activity.getWindow().getCurrentFocus();
				// The keyboard is hidden from the focused view's window token, so with no focused
				// view nothing is done.
				if (inputMgr != null && view != null) {
					inputMgr.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
				}
				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
	}

	// ----------------------------------------------------------

}
