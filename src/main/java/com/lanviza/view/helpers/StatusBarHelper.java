/*
 * Uses reflection on hidden framework classes to reach window-level state. A static initializer
 * picks the window manager class and its singleton field name by API level, and getRootViews reads
 * that singleton's mViews to get the process's root views. getWindow and getCurrentActivity
 * recover a Window or an unpaused Activity from a view or from ActivityThread. getVisibleTop and
 * getWindowTop read the top of the visible display frame, and getStatusBarHeight reads the system
 * dimen or estimates it. Most reflection failures become null, -1 or an empty array rather than
 * exceptions.
 */
package com.lanviza.view.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanviza.view.util.ViewUtils;

/**
 * StatusBar related utility methods.
 */
public class StatusBarHelper {

	/**
	 * Both are set once in the static block; getRootViews reads the static field named by
	 * windowManagerFieldName on this class to get the manager instance.
	 */
	private static Class windowManagerClass;
	private static String windowManagerFieldName;

	static {
		try {
			// From API 17 the root view list is held by WindowManagerGlobal, and earlier by
			// WindowManagerImpl.
			String windowManagerClassName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
					"android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl";
			windowManagerClass = Class.forName(windowManagerClassName);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				windowManagerFieldName = "sDefaultWindowManager"; // API 17 and later
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				windowManagerFieldName = "sWindowManager"; // API 13 to 16
			} else {
				windowManagerFieldName = "mWindowManager"; // before API 13
			}

		} catch (ClassNotFoundException e) {
			// A missing class fails class initialization, so later uses of StatusBarHelper fail
			// too. A SecurityException is only printed and leaves the fields null, which
			// getRootViews turns into an empty array through its catch.
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static View[] getRootViews() {
		try {
			Field viewsField = windowManagerClass.getDeclaredField("mViews");
			Field windowManagerField = windowManagerClass.getDeclaredField(windowManagerFieldName);
			viewsField.setAccessible(true);
			windowManagerField.setAccessible(true);

			// The singleton field is static, so it is read with a null receiver; mViews is then
			// read from that instance.
			Object windowManagerObj = windowManagerField.get(null);
			Object viewsObj = viewsField.get(windowManagerObj);
			// mViews is handled either as an ArrayList, copied into a new array, or cast straight
			// to an array. A missing field or a failed cast ends in the catch with an empty array.
			if (viewsObj instanceof ArrayList) {
				ArrayList<View> viewsArray = (ArrayList<View>) viewsObj;
				View[] res = new View[viewsArray.size()];
				for (int i = 0; i < res.length; ++i) {
					res[i] = viewsArray.get(i);
				}

				return res;
			} else {
				return (View[]) viewsField.get(windowManagerObj);
			}
		} catch (Throwable t) {
			return new View[0];
		}
	}

	public static Window getWindow(View v) {
		return getWindow(v, false);
	}

	/**
	 * Sources are tried in order: an Activity context, then the view's own mWindow field (only
	 * when ignoreActivity is true), then a context field before Pie or the base context or current
	 * activity from Pie on. Null is returned if all fail.
	 */
	public static Window getWindow(View v, boolean ignoreActivity) {
		Context context = v.getContext();

		// Sanity check
		if (context == null) {
			return null;
		}

		// Are we in an Activity?
		if (context instanceof Activity) {
			return ((Activity) context).getWindow();
		}

		if (ignoreActivity) {
			// Try the view's own mWindow field
			try {
				// getDeclaredField looks only at the view's runtime class, so mWindow is found
				// only when that exact class declares it.
				Field mWindowField = v.getClass().getDeclaredField("mWindow");
				mWindowField.setAccessible(true);
				return (Window) mWindowField.get(v);
			} catch (Throwable ignored) {
				// nop
			}
		}

		// Try to find the activity's window via window's base context
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { // prior to Pie, read the context's mPhoneWindow field
				Field mPhoneWindowField = context.getClass().getDeclaredField("mPhoneWindow");
				mPhoneWindowField.setAccessible(true);

				return (Window) mPhoneWindowField.get(context);
			} else { // from Pie, use the base context or the current activity
				if (context instanceof ContextWrapper) {
					Context baseContext = ((ContextWrapper) context).getBaseContext();

					if (baseContext instanceof Activity) {
						return ((Activity) baseContext).getWindow();
					} else {
						// When the base context is not an Activity, this falls back to the first
						// unpaused activity, which need not be the one that owns the view.
						Activity topActivity = getCurrentActivity();
						if (topActivity != null) {
							return topActivity.getWindow();
						}
					}
				} else {
					Activity topActivity = getCurrentActivity();
					if (topActivity != null) {
						return topActivity.getWindow();
					}
				}
			}
		} catch (Throwable ignored) {
			// nop
		}

		return null;
	}

	/**
	 * Returns the activity of the first record in ActivityThread's mActivities whose paused flag
	 * is false, so map iteration order decides between several unpaused ones. Returns null when
	 * all are paused, the map is null, or any reflection step fails.
	 */
	public static Activity getCurrentActivity() {
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);

			Map activities = (Map) activitiesField.get(activityThread);
			if (activities == null) {
				return null;
			}

			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}

			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Measures only the first shown root view from ViewUtils.getShownViews; -1 covers a null or
	 * empty list and any failure, so callers must treat -1 as unknown.
	 */
	public static int getVisibleTop() {
		try {
			List<View> shown = ViewUtils.getShownViews(getRootViews());
			if (shown == null) {
				return -1;
			}

			if (shown.size() == 0) {
				return -1;
			}

			Rect rect = new Rect();
			shown.get(0).getWindowVisibleDisplayFrame(rect);


			return rect.top;
		} catch (Throwable t) {
			// nop
		}

		return -1;
	}

	/**
	 * A null window also yields -1, because the resulting exception is caught.
	 */
	public static int getWindowTop(Window window) {
		try {
			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);

			return rect.top;
		} catch (Throwable t) {
			// nop
		}

		return -1;
	}

	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}

		// Used when the dimen is absent: 24 dp from Marshmallow on, otherwise 25 dp, scaled by
		// density and rounded up, so 25 dp at density 1.5 gives 37.5 and returns 38 px.
		int dp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;

		return (int) Math.ceil(dp * resources.getDisplayMetrics().density);
	}
}
