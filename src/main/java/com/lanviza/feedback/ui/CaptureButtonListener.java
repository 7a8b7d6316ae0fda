package com.lanviza.feedback.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.text.TextProvider;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.view.helpers.LocalizedStrings;

import java.util.List;

/**
 * Listener of the [Remove screenshot] button. The first tap drops the screenshot and its views and
 * turns the button into [Take a screenshot] (plus [Take a screen recording] when recording can be
 * offered), as the form looks when built without a screenshot; later taps request a screenshot.
 */
public class CaptureButtonListener implements View.OnClickListener
{
	private final FeedbackView form;
	private final List<View> screenshotViews;
	private final LinearLayout layout;
	private final Button button;
	private final Activity activity;
	private final TextProvider textProvider;
	private final ScreenshotCallback callback;
	private final boolean offerRecording;
	/**
	 * Once true it never goes back, so the second branch of onClick serves every later tap.
	 */
	private boolean removed = false;

	public CaptureButtonListener(FeedbackView form, List<View> screenshotViews, LinearLayout layout, Button button,
	                             Activity activity, TextProvider textProvider, ScreenshotCallback callback, boolean offerRecording)
	{
		this.form = form;
		this.screenshotViews = screenshotViews;
		this.layout = layout;
		this.button = button;
		this.activity = activity;
		this.textProvider = textProvider;
		this.callback = callback;
		this.offerRecording = offerRecording;
	}

	@Override
	public void onClick(View v)
	{
		// After the first tap the same button asks for a new screenshot.
		if (removed) {
			callback.onScreenshotRequested();
			return;
		}
		removed = true;

		for (View view : screenshotViews) {
			// GONE, not removed, so the views take no space but stay in the layout.
			view.setVisibility(View.GONE);
		}
		callback.onScreenshotCleared();

		// Drawables are cleared so the button matches the one of a form built without a
		// screenshot.
		button.setCompoundDrawables(null, null, null, null);
		button.setText(LocalizedStrings.getString(activity, TextKeys.TAKE_SCREENSHOT, textProvider.getText("Take a screenshot")));

		if (offerRecording) {
			// Created only on the first tap, so at most one recording button is ever added.
			Button recordScreenButton = new Button(activity);
			recordScreenButton.setText(LocalizedStrings.getString(activity, TextKeys.TAKE_RECORDING, textProvider.getText("Take a screen recording")));
			recordScreenButton.setBackgroundColor(Color.TRANSPARENT);
			recordScreenButton.setGravity(button.getGravity());
			recordScreenButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					callback.onVideoRequested();
				}
			});
			// Placed right after the screenshot button in the same layout.
			layout.addView(recordScreenButton, layout.indexOfChild(button) + 1);
		}
		// back to typing
		form.show();
	}
}
