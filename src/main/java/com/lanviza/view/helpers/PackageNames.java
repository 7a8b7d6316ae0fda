package com.lanviza.view.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanviza.Constants;

/**
 * Facts about the host app from its PackageManager.
 */
public class PackageNames {

	/**
	 * Whether the app's manifest declares the activity.
	 */
	public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
		try {
			// Flags 0: only whether the activity exists matters, so no extra metadata is loaded.
			context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The app's version name, or null if its package info cannot be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	/**
	 * The app's version code, or 0 if its package info cannot be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 also stands for "unknown", so a real code of 0 cannot be told apart.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Only a warning; callers get null or 0 instead of an exception.
			Log.w(Constants.TAG, "Package info not found for " + context.getPackageName());
			return null;
		}
	}
}
