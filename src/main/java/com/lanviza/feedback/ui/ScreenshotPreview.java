/*
 * A vertical layout of two children: a bar of two equal-width buttons that forward Cancel and Send
 * to the callback, and a full-size image, hidden at first, whose tap asks the callback to
 * collapse. expand and collapse swap which child shows and keep the expanded flag. setScreenshot
 * stores the bitmap and refreshes the image, and refresh tells the callback to reset the layout
 * when the screenshot is null while expanded.
 */
package com.lanviza.feedback.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.text.TextProvider;

/**
 * Top of the form: the Cancel and Send bar, and the screenshot shown at full size while expanded.
 */
public class ScreenshotPreview extends LinearLayout
{
	private final LinearLayout bar;
	private final ImageView image;
	private final ScreenshotCallback callback;
	private Bitmap screenshot;
	private boolean expanded = false;

	public ScreenshotPreview(Activity activity, TextProvider textProvider, final ScreenshotCallback callback)
	{
		super(activity);
		this.callback = callback;
		setOrientation(LinearLayout.VERTICAL);

		bar = new LinearLayout(activity);
		bar.setBackgroundColor(Color.rgb(105, 168, 241));
		Button cancel = new Button(activity);
		cancel.setText(textProvider.getText("Cancel"));
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				callback.onCancelClick(v);
			}
		});
		Button send = new Button(activity);
		send.setText(textProvider.getText("Send"));
		send.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				callback.onSendClick(v);
			}
		});
		// Width 0 with weight 1 for each button splits the bar's width evenly between Cancel and
		// Send.
		bar.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		bar.addView(send, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(bar);

		// tapping the full-size screenshot goes back to the form
		image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setVisibility(View.GONE);
		image.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				callback.onScreenshotCollapseRequested();
			}
		});
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Null until setScreenshot gives a bitmap, or after it is given null.
	 */
	public Bitmap getScreenshot()
	{
		return screenshot;
	}

	public void setScreenshot(Bitmap bitmap)
	{
		screenshot = bitmap;
		refresh();
	}

	/**
	 * Shows the current screenshot; once it is gone while expanded, the host resets the layout.
	 */
	public void refresh()
	{
		image.setImageBitmap(screenshot);
		// When collapsed the image is hidden anyway, so only an expanded preview with no
		// screenshot asks the host to reset. refresh itself leaves the expanded flag unchanged.
		if (expanded && screenshot == null) {
			callback.onOrientationReset();
		}
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void expand()
	{
		expanded = true;
		bar.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
	}

	public void collapse()
	{
		expanded = false;
		image.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
	}
}
