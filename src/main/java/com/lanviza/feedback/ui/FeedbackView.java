/*
 * Builds a feedback form as a vertical stack: an optional strip the height of the status bar, a
 * ScreenshotPreview, then a ScrollView that holds an unsent-count banner, the email and comment
 * fields, and rows that depend on whether a screenshot was passed and on the recording flags. The
 * constructor decides once which rows exist; later calls only change the preview, the thumbnail,
 * visibility and the screenshotDisabled flag. User actions leave through the ScreenshotCallback:
 * the thumbnail and hint report clicks, the capture and record buttons ask for new media, and the
 * remove button hands its views to a CaptureButtonListener. Expanding the preview hides the
 * ScrollView and collapsing shows it again, so both rely on the ScrollView being the last child.
 */
package com.lanviza.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.text.TextProvider;
import com.lanviza.view.util.ImageLoader;
import com.lanviza.view.util.ViewUtils;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.view.helpers.LocalizedStrings;
import com.lanviza.view.helpers.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * View holding everything for this layout
 */
public class FeedbackView extends LinearLayout
{

	/*
	 * to keep base64 src data in code
	 * (TAKE_SCREENSHOT_ICON and REMOVE_SCREENSHOT_ICON are plain placeholder circles: their PNG data was damaged)
	 */

	private static final String TAKE_SCREENSHOT_ICON = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAlUlEQVR42u3awRGAIAxEUVql/yK0Akc0QLLLz4z3/26a2BpjNL33a+SRjC6HiYanQWaHb4Wsjl+G2BW+BJIVPwWRHR9GSAOqxP9CVIv/jJAGVI0fRkgDqse/IgBkAlTiHxEAAAAAAACANIB3IQCHfBP4f1KylWA3ZLidO3e5K79etzhwWJyYbI58FmdWm0O3za8GTHBug5q7pR8g0Z8AAAAASUVORK5CYII=";
	/**
	 * Base64 image data for button icons. Each string is turned into a bitmap with
	 * ImageLoader.decodeBase64 and then into a drawable scaled to 40 dp square, which sits to the
	 * left of the button text.
	 */
	private static final String RECORD_SCREEN_ICON = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAACXBIWXMAAAsSAAALEgHS3X78AAAEXklEQVR4Xu2cvU5UQRiGZ1YSGw3YGEsKSwsLL8BSEy2MRunEwkhIjBpvgEug8afczvUnsZDGihsgkcLCwgtAGyESwxbseCiMiUY5u+f7Zt5hn01oyMw37zzvw2EplhB4QQACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAgfIEonWElfU083Xr++0U00Iz+2zzNW99xhGbtxlC2kgxvnl+a/Z9bXczFWj51e6ZMNp/l0K4UBsIhbwNt36vN7z/9ObpXYU8bTL02ixquyaNRi+Qpy2tv9c1P82LKR1/PfmE/DvNBFoabN9rHsUX81/hiJ2YwqWll9vXPW+1PNh5YDXfTKAY4g2rUNM+J6a46MXgQJ7mt8Sq1XwzgZpAvO+xaiWEc3ajfk+yludgsqVAcx6XntKZ5n+5eshjLdCUdq1/bS95EEi/+84JPeVBoM71aA/wlgeBtPvvlC6HPAjUqSLdzbnkQSBdByZOllMeBJq4Js2NueVBIE0PJkpVQh4EmqgqvU2l5EEgPRfGTlRSHgQauy6tDaXlQSAtH8ZKoyAPAo1Vmc5iFXkQSMeJ1kmU5EGg1rVpLFSTB4E0vGiVQlEeBGpVXflFqvIgUHk3Dk2gLA8CHVpf2QXq8iBQWT/+e3oN8iCQsECWH73xvKblpzI8czJblAACiRZTSywEqqUp0ZwIJFpMLbEQqJamRHMikGgxtcRCoFqaEs2JQKLF1BILgWppSjQnAokWU0ssBKqlKdGcCCRaTC2xEKiWpkRzIpBoMbXEQqBamhLNiUCixdQSC4FqaUo0JwKJFtPEMvtn4J5XRCBPuh1mP1uYfVSDRAjUoWTvrTVIhEDeFnScry4RAnUsOMd2ZYkQKIcBBmeoSoRABuXmGqEoEQLlat/oHDWJEMio2JxjlCRCoJzNG56lIhECGZaae5SCRAiUu3Xj80pLhEDGhZYYV1IiBCrRuMOZpSRCIIcyS40sIREClWrb6dzcEiGQU5Elx+aUCIFKNu14di6JEMixxNKjc0iEQKVbdj7fWyIEci5QYbynRAik0PAfGWIIn6xjeUlkKdBn60tP67yUwobH3T0kshMohYHHpadxZgxpzeve1hI1T0ub18O33+aGw96HZtq8zcSpnbLWlHy1ltubPYFWr53a3h/Fy83FN2u5vGDOzdg7dlcw1z8jmT2Bfp2wsp5mvmztPA4hXgkxnG++f6ImIGWypo8p9vp7P04+6d+Je2UycCoEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCol8BP1KXcmOE9mckAAAAASUVORK5CYII=";
	private static final String REMOVE_SCREENSHOT_ICON = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAl0lEQVR42u3ayw2AMAwE0XSU/uugIKgAkZCPvZuxxH3eDWxKYYzmqvVueSSj02FGw8Mgs8O3QlbHL0PsCl8CiYqfgoiOH0ZIA7LE/0Jki+9GSAOyxjcjpAHZ4z8RACIBKvGvCAAAAAAAAEAawLsQgEO+Cfw/KdlKsBsy3M6du9yVX69bHDgsTkw2Rz6LM6vNodvmVwNmcB7Olg9EA7ogXwAAAABJRU5ErkJggg==";

	/**
	 * The single preview is created in the constructor and shared by refreshPreview,
	 * getScreenshot, setScreenshot, isScreenshotExpanded and the expand and collapse methods.
	 */
	private ScreenshotPreview preview;
	/**
	 * Set once the user removed the attached screenshot.
	 */
	private boolean screenshotDisabled = false;
	/**
	 * Both fields are assigned exactly once in the constructor and handed out by the getters, so
	 * callers read the user's input directly from these widgets.
	 */
	private final EditText emailField, commentField;
	/**
	 * The thumbnail and editHint are created only when the constructor receives a non-null
	 * screenshot; otherwise they stay null.
	 */
	private ImageView thumbnail;
	private TextView editHint;

	/**
	 * Builds the whole form once; which rows exist is fixed here by screenshot, isOnActivity and
	 * sessionNotRecorded, so later changes only go through the fields kept in members.
	 */
	public FeedbackView(final Activity activity,
	                    TextProvider textProvider,
	                    FeedbackOptions feedbackOptions,
	                    String defaultEmail,
	                    String defaultComment,
	                    Bitmap screenshot,
	                    int unsentFeedbackCount,
	                    boolean videoEnabled,
	                    boolean isOnActivity,
	                    boolean sessionNotRecorded,
	                    final ScreenshotCallback callback)
	{
		super(activity);
		this.setOrientation(LinearLayout.VERTICAL);

		// colored view as high as the status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The strip is added only on Lollipop and later, and only for a positive height, so on
			// older devices or with height 0 the preview becomes the first child.
			int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);
			if (statusBarHeight > 0) {
				View statusBarView = new View(activity);
				statusBarView.setBackgroundColor(Color.rgb(105, 168, 241));
				ViewGroup.LayoutParams statusBarLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
				statusBarView.setLayoutParams(statusBarLayout);
				this.addView(statusBarView);
			}
		}

		// screenshots
		preview = new ScreenshotPreview(activity, textProvider, callback);
		this.addView(preview);
		// The preview gets the constructor's bitmap even when it is null; the same method is used
		// later by setScreenshot.
		preview.setScreenshot(screenshot);

		// everything else
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// show number of unsent feedbacks
		if (unsentFeedbackCount > 0) {
			// The banner is added only for counts above zero. Zero or negative counts leave the
			// form without a banner.
			linearLayout.addView(createUnsentBanner(activity, unsentFeedbackCount));
		}

		// email field
		emailField = new EditText(activity);
		// The same localized string serves as both hint and content description; the textProvider
		// text is passed as the fallback for TextKeys.EMAIL_HINT.
		emailField.setContentDescription(LocalizedStrings.getString(activity, TextKeys.EMAIL_HINT, textProvider.getText("Your email")));
		emailField.setHint(LocalizedStrings.getString(activity, TextKeys.EMAIL_HINT, textProvider.getText("Your email")));
		emailField.setBackgroundColor(Color.TRANSPARENT);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Both null and the empty string leave the field blank so that the hint stays visible.
		if (defaultEmail != null && !defaultEmail.isEmpty()) {
			emailField.setText(defaultEmail);
		}
		// A hidden email field is set to GONE rather than removed, so getEmailField still returns
		// a live widget whose text callers can read.
		if (!feedbackOptions.isEmailVisible()) {
			emailField.setVisibility(View.GONE);
		}
		LinearLayout.LayoutParams emailLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, unlike the divider heights and button paddings, which are
		// converted from dp with ViewUtils.dpToPx.
		emailLayoutParams.setMargins(25, 25, 25, 25);
		linearLayout.addView(emailField, emailLayoutParams);

		// dividing space
		View emailDivider = new View(activity);
		emailDivider.setBackgroundColor(Color.LTGRAY);
		LinearLayout.LayoutParams emailDividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (ViewUtils.dpToPx(activity, 1)));
		linearLayout.addView(emailDivider, emailDividerLayoutParams);

		// comment
		commentField = new EditText(activity);
		commentField.setContentDescription(LocalizedStrings.getString(activity, TextKeys.COMMENT_HINT,
		        textProvider.getText("Tell us how we can improve your experience using this app")));

		commentField.setHint(LocalizedStrings.getString(activity, TextKeys.COMMENT_HINT,
		        textProvider.getText("Tell us how we can improve your experience using this app")));

		commentField.setBackgroundColor(Color.TRANSPARENT);
		commentField.setInputType(InputType.TYPE_CLASS_TEXT
		        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
		        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The 60 dp minimum is applied through both setMinimumHeight (View) and setMinHeight
		// (TextView), because the two setters feed separate minimums.
		commentField.setMinimumHeight((int) ViewUtils.dpToPx(activity, 60));
		commentField.setMinHeight((int) ViewUtils.dpToPx(activity, 60));
		// Top-left gravity starts a multi-line comment in the upper corner instead of vertically
		// centred.
		commentField.setGravity(Gravity.TOP | Gravity.LEFT);

		// Focus the comment field if there is a pre-set email
		// or if the email field is hidden
		if ((defaultEmail != null && !defaultEmail.isEmpty()) || !feedbackOptions.isEmailVisible()) {
			// This uses the same two conditions as the email prefill and hiding above: when the
			// email is already filled in or hidden, the comment is the first thing left to type.
			commentField.requestFocus();
		}

		// pre-fill the comment with the given text
		if (!TextUtils.isEmpty(defaultComment)) {
			commentField.setText(defaultComment);
		}
		// otherwise with the text from the feedback options
		else if (!TextUtils.isEmpty(feedbackOptions.getDefaultText())) {
			commentField.setText(feedbackOptions.getDefaultText());
		}

		LinearLayout.LayoutParams commentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		commentLayoutParams.setMargins(25, 25, 25, 50);
		linearLayout.addView(commentField, commentLayoutParams);

		// From here the form takes one of two shapes. With a screenshot it shows the thumbnail,
		// edit hint and remove button. Without one it shows capture and recording buttons chosen
		// by isOnActivity, sessionNotRecorded and videoEnabled.
		if (screenshot != null) {

			// views belonging to the attached screenshot,
			// handed to the listener of the remove button
			final List<View> screenshotPresentViews = new ArrayList<View>();

			// thumbnail
			thumbnail = new ImageView(activity);
			thumbnail.setContentDescription(LocalizedStrings.getString(activity, TextKeys.SCREENSHOT_THUMBNAIL, textProvider.getText("Screenshot thumbnail")));

			thumbnail.setImageBitmap(screenshot);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The bordered background is set only on Jelly Bean and later, where
			// View.setBackground exists; older devices show the thumbnail without a border.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				GradientDrawable border = new GradientDrawable();
				border.setShape(GradientDrawable.RECTANGLE);
				border.setStroke(2, Color.LTGRAY);
				thumbnail.setBackground(border);
			}

			thumbnail.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					callback.onScreenshotClick(v);
				}
			});

			// The platform thumbnail_height dimension is used for both width and height, which
			// makes the thumbnail square.
			LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(
			        activity.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height),
			        activity.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height));
			thumbnailLayoutParams.setMargins(25, 0, 25, 0);
			linearLayout.addView(thumbnail, thumbnailLayoutParams);

			screenshotPresentViews.add(thumbnail);

			// [Tap to edit] hint
			editHint = new TextView(activity);
			editHint.setText(LocalizedStrings.getString(activity, TextKeys.TAP_TO_EDIT_HINT, textProvider.getText("Click to edit screenshot")));
			editHint.setTextColor(Color.rgb(137, 166, 155));
			editHint.setTextSize(11);
			// The hint forwards clicks to the same callback method as the thumbnail, so tapping
			// either one behaves the same.
			editHint.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					callback.onScreenshotClick(v);
				}
			});
			LinearLayout.LayoutParams hintLayoutParams = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hintLayoutParams.setMargins(50, 25, 25, 25);
			linearLayout.addView(editHint, hintLayoutParams);

			screenshotPresentViews.add(editHint);

			// dividing line
			View hintDivider = new View(activity);
			hintDivider.setBackgroundColor(Color.LTGRAY);
			LinearLayout.LayoutParams hintDividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (ViewUtils.dpToPx(activity, 1)));
			linearLayout.addView(hintDivider, hintDividerLayoutParams);

			// [Remove screenshot] button
			final Button removeScreenshotButton = new Button(activity);
			removeScreenshotButton.setText(LocalizedStrings.getString(activity, TextKeys.REMOVE_SCREENSHOT, textProvider.getText("Remove screenshot")));
			removeScreenshotButton.setBackgroundColor(Color.TRANSPARENT);
			removeScreenshotButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			removeScreenshotButton.setPadding((int) ViewUtils.dpToPx(activity, 20),
			        (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
			removeScreenshotButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
			removeScreenshotButton.setCompoundDrawablesWithIntrinsicBounds(
			        ImageLoader.createDrawable(getResources(), ImageLoader.decodeBase64(getResources(), REMOVE_SCREENSHOT_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)),
			        null, null, null);
			// The listener gets this view, the thumbnail and hint list, the container, the button
			// itself and the callback. Its last argument is true only when no session was recorded
			// and video is enabled, the same condition that shows the record button in the branch
			// without a screenshot.
			removeScreenshotButton.setOnClickListener(new CaptureButtonListener(this,
			        screenshotPresentViews, linearLayout, removeScreenshotButton, activity, textProvider, callback, sessionNotRecorded && videoEnabled));

			linearLayout.addView(removeScreenshotButton);

			// dividing line
			View removeButtonDivider = new View(activity);
			removeButtonDivider.setBackgroundColor(Color.LTGRAY);
			LinearLayout.LayoutParams removeButtonDividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (ViewUtils.dpToPx(activity, 1)));
			linearLayout.addView(removeButtonDivider, removeButtonDividerLayoutParams);

			// only while the session is recorded
			if (!sessionNotRecorded) {
				// 'Video was recorded' button
				final Button button = new Button(activity);
				button.setText(LocalizedStrings.getString(activity, TextKeys.SCREEN_RECORDING, textProvider.getText("Video was recorded and will be attached automatically to this feedback")));
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setTextColor(Color.GRAY);
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				button.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
				button.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0,
						(int) ViewUtils.dpToPx(activity, 20));
				// The note is a Button only for its look; removing the listener and clickability
				// makes it pure text that reacts to nothing.
				button.setOnClickListener(null);
				button.setClickable(false);
				linearLayout.addView(button);

				// dividing line
				View recordingNoteDivider = new View(activity);
				recordingNoteDivider.setBackgroundColor(Color.LTGRAY);
				LinearLayout.LayoutParams recordingNoteDividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (ViewUtils.dpToPx(activity, 1)));
				linearLayout.addView(recordingNoteDivider, recordingNoteDividerLayoutParams);
			}
		} else {
			// top divider when any button follows
			if (isOnActivity | sessionNotRecorded) {
				// dividing line
				View topLine = new View(activity);
				topLine.setBackgroundColor(Color.LTGRAY);
				LinearLayout.LayoutParams topLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (ViewUtils.dpToPx(activity, 1)));
				linearLayout.addView(topLine, topLineLayout);
			}
			if (isOnActivity) {
				// [Take a screenshot] button
				final Button screenshotButton = new Button(activity);
				screenshotButton.setText(LocalizedStrings.getString(activity, TextKeys.TAKE_SCREENSHOT, textProvider.getText("Take a screenshot")));
				screenshotButton.setBackgroundColor(Color.TRANSPARENT);
				screenshotButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				screenshotButton.setPadding((int) ViewUtils.dpToPx(activity, 20),
						(int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
				screenshotButton.setCompoundDrawablePadding(
						(int) ViewUtils.dpToPx(activity, 20));
				screenshotButton.setCompoundDrawablesWithIntrinsicBounds(
						ImageLoader.createDrawable(getResources(), ImageLoader.decodeBase64(getResources(), TAKE_SCREENSHOT_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)),
						null, null, null);
				// Taking the capture is left entirely to the callback; this view changes nothing
				// itself on the tap.
				screenshotButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						callback.onScreenshotRequested();
					}
				});

				linearLayout.addView(screenshotButton);

				// dividing line
				View middleLine = new View(activity);
				middleLine.setBackgroundColor(Color.LTGRAY);
				LinearLayout.LayoutParams middleLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (ViewUtils.dpToPx(activity, 1)));
				linearLayout.addView(middleLine, middleLineLayout);
			}

			// The cases are these: not recorded with video enabled shows the record button;
			// recorded shows the inert note; not recorded with video disabled shows neither row.
			if (sessionNotRecorded && videoEnabled) {
				final Button recordScreenButton = new Button(activity);
				recordScreenButton.setText(LocalizedStrings.getString(activity, TextKeys.TAKE_RECORDING, textProvider.getText("Take a screen recording")));
				recordScreenButton.setBackgroundColor(Color.TRANSPARENT);
				recordScreenButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				recordScreenButton.setCompoundDrawablePadding(
						(int) ViewUtils.dpToPx(activity, 20));
				recordScreenButton.setPadding((int) ViewUtils.dpToPx(activity, 20),
						(int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
				recordScreenButton.setCompoundDrawablesWithIntrinsicBounds(
						ImageLoader.createDrawable(getResources(), ImageLoader.decodeBase64(getResources(), RECORD_SCREEN_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)),
						null, null, null);
				recordScreenButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// As with the capture button, the recording request goes straight to the
						// callback and no state changes here.
						callback.onVideoRequested();
					}
				});

				linearLayout.addView(recordScreenButton);

			} else if (!sessionNotRecorded) {
				// display button notifying user that a video will be attached
				final Button button = new Button(activity);
				button.setText(LocalizedStrings.getString(activity, TextKeys.SCREEN_RECORDING, textProvider.getText("Video was recorded and will be attached automatically to this feedback")));
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setTextColor(Color.GRAY);
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				button.setCompoundDrawablePadding(
						(int) ViewUtils.dpToPx(activity, 20));
				button.setPadding((int) ViewUtils.dpToPx(activity, 20),
						(int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
				// As in the branch with a screenshot, the note is made inert so it only informs.
				button.setOnClickListener(null);
				button.setClickable(false);

				linearLayout.addView(button);
			}

			// dividing line
			if (isOnActivity) {
				View bottomLine = new View(activity);
				bottomLine.setBackgroundColor(Color.LTGRAY);
				LinearLayout.LayoutParams bottomLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (ViewUtils.dpToPx(activity, 1)));
				linearLayout.addView(bottomLine, bottomLineLayout);
			}
		}

		// The ScrollView lets the form scroll when the keyboard or a small screen cuts it off. It
		// is added last, which expandScreenshot and collapseScreenshot depend on when they take
		// the final child.
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(linearLayout);
		this.addView(scrollView);
	}

	private View createUnsentBanner(Context context, int count)
	{
		TextView banner = new TextView(context);
		banner.setBackgroundColor(Color.YELLOW);

		// A count of 1 gets the singular sentence. Any other count goes through String.format, so
		// 3 gives "There are 3 unsent feedbacks".
		if (count == 1) {
			banner.setText("There is 1 unsent feedback");
		} else {
			banner.setText(String.format("There are %d unsent feedbacks", count));
		}

		banner.setGravity(Gravity.CENTER);
		// The 4 dp padding is scaled by the display density and truncated by the cast; at density
		// 2.0 it becomes 8 pixels on each side.
		int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		banner.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
		banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return banner;
	}

	public EditText getEmailField()
	{
		return emailField;
	}

	public EditText getCommentField()
	{
		return commentField;
	}

	public void hide()
	{
		this.setVisibility(View.GONE);
	}

	public void show()
	{
		// The view is made visible before focus is requested, because a view that is GONE cannot
		// take focus.
		this.setVisibility(View.VISIBLE);

		// focus the comment field
		commentField.requestFocus();
	}

	public void setThumbnail(Bitmap bitmap)
	{
		// This relies on the thumbnail created by the constructor, which exists only when a
		// screenshot was given there.
		thumbnail.setImageBitmap(bitmap);
	}

	public void refreshPreview()
	{
		// This delegates to the preview; the thumbnail in the form is updated separately through
		// setThumbnail.
		preview.refresh();
	}

	public Bitmap getScreenshot()
	{
		return preview.getScreenshot();
	}

	public boolean isScreenshotDisabled()
	{
		return screenshotDisabled;
	}

	/**
	 * Called with null when the user removed the screenshot, which then is not sent.
	 */
	public void setScreenshot(Bitmap bitmap)
	{
		// The flag follows every call: null sets it, and any non-null bitmap clears it again, so
		// attaching a new screenshot after a removal makes it count as sent.
		screenshotDisabled = bitmap == null;
		preview.setScreenshot(bitmap);
	}

	public void onVerificationFailed()
	{
		// On a failed verification the form is shown again and the comment field gets focus,
		// through the same path as show.
		show();
	}

	public boolean isScreenshotExpanded()
	{
		return preview.isExpanded();
	}

	/**
	 * The preview shows the screenshot over the whole form; the rows (the ScrollView, added last)
	 * are hidden meanwhile.
	 */
	public void expandScreenshot()
	{
		preview.expand();
		// The last child is used instead of a fixed index because the status-bar strip is
		// optional, so the ScrollView is child 1 or 2.
		getChildAt(getChildCount() - 1).setVisibility(View.GONE);
	}

	public void collapseScreenshot()
	{
		preview.collapse();
		// This is the mirror of expandScreenshot: it collapses the preview and makes the
		// ScrollView visible again.
		getChildAt(getChildCount() - 1).setVisibility(View.VISIBLE);
	}

	public void resetLayout()
	{
		// Collapsing comes first so that the form rows are visible again before show makes the
		// whole view visible and focuses the comment field.
		collapseScreenshot();
		show();
	}

}
