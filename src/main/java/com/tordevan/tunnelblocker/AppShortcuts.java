/*
 * Binds numbered launcher buttons to other installed apps. Each slot index keeps two
 * default-preference strings: a display name and a package name. bindShortcut reads a slot. An
 * empty slot turns the button into an add button that opens the app chooser dialog. A filled slot
 * shows the app's name and icon, launches the app on click and offers to clear the slot on long
 * press. saveShortcut and clearShortcut write both keys together and commit synchronously.
 */
package com.tordevan.tunnelblocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class AppShortcuts {

	/**
	 * The index is appended to both preference keys, so slot 0 reads the keys ending in "0".
	 * Calling this again rebuilds the button from whatever is stored at that moment, which is how
	 * MainActivity refreshes it on every resume.
	 */
	public static void bindShortcut(final Activity activity, final Button button, final int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		final String packageName = prefs.getString("com.tordevan.tunnelblocker.externalAppPackageName" + index, null);
		// Both null (never saved) and an empty string (written by clearShortcut) mean the slot is
		// empty.
		if (packageName == null || packageName.equals("")) {
			showAddShortcut(activity, button, index);
			return;
		}

		String appName = prefs.getString("com.tordevan.tunnelblocker.externalAppName" + index, "");

		// Load app icon
		Drawable appIcon = null;
		// If the package is not installed, the icon stays null and the button shows its text only.
		// The click handler below then handles the missing app.
		try {
			appIcon = activity.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// package not found.  appIcon will be null.
		}

		button.setText(appName);
		button.setCompoundDrawablesWithIntrinsicBounds(null, appIcon, null, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PackageManager m = activity.getApplicationContext().getPackageManager();
				// Any exception from looking up or starting the launch intent lands in the catch.
				// This happens, for example, when the stored package has been uninstalled since it
				// was saved.
				try {
					Intent i = m.getLaunchIntentForPackage(packageName);
					activity.startActivity(i);
				} catch (Exception e) {
					// If AudioGlow isn't found, open market listing
					if (packageName.equals("com.tordevan.audioglowfs")) {
						openAudioGlowMarket(activity);
					} else {
						// Other missing apps only revert the button to the add state. The stored
						// keys stay until they are overwritten or cleared.
						showAddShortcut(activity, button, index);
					}
					return;
				}
			}
		});

		button.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(activity).setMessage(R.string.clear_shortcut).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The stored keys are cleared before the button is redrawn, so a
								// later bindShortcut also finds the slot empty.
								clearShortcut(activity, index);
								showAddShortcut(activity, button, index);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
				// Consumed, so the release does not also click and launch the app.
				return true;
			}
		});
	}

	public static void clearShortcut(Context context, int index) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefEditor = settings.edit();

		// Empty strings are written rather than removing the keys. bindShortcut treats an empty
		// value the same as an absent one.
		prefEditor.putString("com.tordevan.tunnelblocker.externalAppName" + index, "");
		prefEditor.putString("com.tordevan.tunnelblocker.externalAppPackageName" + index, "");

		// commit() finishes before returning, so the new values are in place when the caller
		// rebinds the button.
		prefEditor.commit();
	}

	public static void saveShortcut(Context context, int index, String appName, String packageName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefEditor = settings.edit();

		prefEditor.putString("com.tordevan.tunnelblocker.externalAppName" + index, appName);
		prefEditor.putString("com.tordevan.tunnelblocker.externalAppPackageName" + index, packageName);

		prefEditor.commit();
	}

	private static void openAudioGlowMarket(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tordevan.audioglowfs")));
	}

	private static void showAddShortcut(final Activity activity, final Button button, final int index) {
		button.setText(R.string.shortcut);
		button.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(
				R.drawable.ic_menu_btn_add), null, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				// Any earlier fragment tagged "dialog" is removed in the same transaction, so
				// repeated taps leave only one chooser showing.
				Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// Adding the transaction to the back stack lets Back dismiss the chooser by
				// popping it.
				ft.addToBackStack(null);
				AppChooserDialog.newInstance(activity, index).show(ft, "dialog");
			}
		});
	}
}
