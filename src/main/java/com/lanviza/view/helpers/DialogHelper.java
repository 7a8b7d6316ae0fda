/*
 * Produces AlertDialog builders and ProgressDialogs wrapped in a ContextThemeWrapper. Each picks a
 * platform dialog theme by API level and, from Ice Cream Sandwich on, switches to the
 * LanviZaDialog style when ResourceHelper resolves it. applyDialogColors recolors the positive and
 * negative buttons from the "lanviza.prefs.dialog" preferences once the dialog exists.
 * dismissQuietly closes a dialog and swallows any error. Every method is static and no mutable
 * state is held.
 */
package com.lanviza.view.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Button;

import com.lanviza.Constants;

/**
 * Builds dialogs themed by API level, preferring the LanviZaDialog style when it is packaged.
 */
public class DialogHelper {

	/**
	 * Compile-time switch read by both factory methods; when false, the LanviZaDialog lookup is
	 * skipped and only the API-level theme is used.
	 */
	private final static boolean CUSTOM_THEME_ENABLED = true;

	/**
	 * Levels are tested from newest down, so the first match wins: level 19 fails the Lollipop
	 * (21) test and gets the DeviceDefault dialog theme, and anything below Honeycomb falls
	 * through to Theme_Dialog. InlinedApi is suppressed because newer theme constants appear in
	 * code that may run on older levels, guarded by these checks.
	 */
	@SuppressLint("InlinedApi")
	private static int getAlertDialogThemeId(int apiLevel) {

		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			return android.R.style.Theme_Material_Dialog_Alert;
		}

		if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return android.R.style.Theme_DeviceDefault_Dialog;
		}

		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
			return android.R.style.Theme_Holo_Dialog;
		}

		return android.R.style.Theme_Dialog;

	}

	/**
	 * Same ladder as the alert version, except Lollipop and later get the plain Material dialog
	 * theme instead of its Alert variant.
	 */
	@SuppressLint("InlinedApi")
	private static int getProgressDialogThemeId(int apiLevel) {

		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			return android.R.style.Theme_Material_Dialog;
		}

		if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return android.R.style.Theme_DeviceDefault_Dialog;
		}

		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
			return android.R.style.Theme_Holo_Dialog;
		}

		return android.R.style.Theme_Dialog;
	}

	/**
	 * Returns an unbuilt builder, so the caller still calls create or show.
	 */
	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {

		int themeId = getAlertDialogThemeId(Build.VERSION.SDK_INT);

		// The custom style is considered only from Ice Cream Sandwich on; older devices always get
		// the API-level theme.
		if (CUSTOM_THEME_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// A zero id means the style was not resolved; the name check below further requires
			// that a nonzero id really names LanviZaDialog before it is applied.
			int styleId = ResourceHelper.getIdentifier("com.lanviza.sdk", "style", "LanviZaDialog");

			// see if the resource for the theme actually exists
			if (styleId != 0 && context.getResources().getResourceName(styleId).contains("LanviZaDialog")) {
				return new AlertDialog.Builder(new ContextThemeWrapper(context, styleId));
			}
		}

		// use default theme
		return new AlertDialog.Builder(new ContextThemeWrapper(context, themeId));
	}

	/**
	 * Mirrors createAlertDialogBuilder with the same LanviZaDialog preference, but constructs the
	 * ProgressDialog directly and falls back to the progress-specific theme.
	 */
	public static ProgressDialog createProgressDialog(Context context) {

		int themeId = getProgressDialogThemeId(Build.VERSION.SDK_INT);

		if (CUSTOM_THEME_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// check if we have the desired theme resource to apply
			int styleId = ResourceHelper.getIdentifier("com.lanviza.sdk", "style", "LanviZaDialog");

			// see if the resource for the theme actually exists
			if (styleId != 0 && context.getResources().getResourceName(styleId).contains("LanviZaDialog")) {
				return new ProgressDialog(new ContextThemeWrapper(context, styleId));
			}
		}

		// fallback to default theme
		return new ProgressDialog(new ContextThemeWrapper(context, themeId));
	}

	/**
	 * Call this after the dialog is shown, because getButton returns null before the dialog is
	 * created; null buttons are simply skipped.
	 */
	public static void applyDialogColors(AlertDialog alertDialog) {
		try {
			// get the preferences for alert dialog
			SharedPreferences prefs = alertDialog.getContext().getSharedPreferences("lanviza.prefs.dialog", Context.MODE_PRIVATE);

			// 1 is the "unset" marker for both keys. If only textColor is stored and
			// backgroundColor is missing, the method returns early and neither button changes.
			final int textColor = prefs.getInt("textColor", 1);
			final int backgroundColor = prefs.getInt("backgroundColor", 1);

			if (textColor == 1 || backgroundColor == 1) {
				Log.d(Constants.TAG, "Using default theme for auto-update dialog");

				return;
			}

			// Only the positive and negative buttons are recolored; a neutral button keeps its
			// theme colors.
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setTextColor(textColor);
				positiveButton.setBackgroundColor(backgroundColor);
			}

			Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setTextColor(textColor);
				negativeButton.setBackgroundColor(backgroundColor);
			}
		} catch (Throwable t) {
			// ignore errors while styling the dialog
		}
	}

	/**
	 * A null dialog is ignored and any throwable from dismiss is swallowed, so no checks are
	 * needed at the call site.
	 */
	public static void dismissQuietly(DialogInterface dialog) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Throwable ignored) {
			// nop
		}
	}

}
