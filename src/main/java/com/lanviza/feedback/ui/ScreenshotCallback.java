package com.lanviza.feedback.ui;

import android.view.View;

/**
 * What the feedback form asks of its host: the buttons of the bar, the screenshot row and the
 * capture requests.
 */
public interface ScreenshotCallback {

	void onSendClick(View view);

	void onCancelClick(View view);

	/** The thumbnail or its hint was tapped. */
	void onScreenshotClick(View view);

	/** The user removed the attached screenshot. */
	void onScreenshotCleared();

	/**
	 * A new screenshot, asked for after the previous one was removed.
	 */
	void onScreenshotRequested();

	/**
	 * A screen recording, offered only when the form allows recording.
	 */
	void onVideoRequested();

	/** The expanded screenshot was tapped to go back to the form. */
	void onScreenshotCollapseRequested();

	/** The expanded screenshot is gone, so the form goes back to its normal layout. */
	void onOrientationReset();
}
