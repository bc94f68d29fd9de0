/*
 * Adds text and icon handling to the slider widget base class. Subclasses build the views and
 * report readiness through isReady; parseJsonAndApply fills the main, secondary and badge texts
 * and the icon string before the base class wires the click listener and applies properties.
 * setupTouchFeedback stores the normal and pressed backgrounds that the touch listener and
 * startIconAnimation both use, so it has to run before the animation for the pressed look to show.
 * Clicks close the slider when configured and are reported with the current main text added.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import com.ironsource.mobilcore.ParamsHolder.Param;

/**
 * Base Class for Widgets that have text and icon.
 * 
 */
abstract class TextWidget extends WidgetBase {

	/**
	 * Hold the parsed texts; after parsing, a missing key is the empty string rather than null.
	 */
	protected String mainText, secondaryText, badgeText;
	protected TextView mainTextView, secondaryTextView, badgeTextView;
	protected String base64Icon;
	protected ImageView iconView;
	
	/**
	 * pressedDrawable is assigned only in setupTouchFeedback.
	 */
	private Drawable normalDrawable, pressedDrawable;

	public TextWidget(Context context, WidgetHost host) {
		super(context, host);
	}

	// when touch is pressed - touched drawable is shown,
	// and the views feedback will turn pressed colored
	protected final void setupTouchFeedback(Drawable normal, final WidgetHost.ViewStyle style, final TextView... views) {
		// Both backgrounds are kept in fields because the touch listener and startIconAnimation
		// swap between them later.
		normalDrawable = normal;
		pressedDrawable = host.getPressedBackground();

		ViewUtils.setBackground(contentView, normalDrawable);

		host.applyTextColors(true, style, views);

		// Sets the touched feedback
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ViewUtils.setBackground(contentView, pressedDrawable);
					host.applyTextColors(false, style, views);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ViewUtils.setBackground(contentView, normalDrawable);
					host.applyTextColors(true, style, views);
				}

				// Returning false leaves the event unconsumed, so the view still handles it and
				// the click listener set in WidgetBase.parseJsonAndApply keeps firing.
				return false;
			}
		});
	}

	@Override
	protected void onViewClicked(View v) {
		// The slider is closed before the base class handling runs.
		closeSliderIfNeeded();
		super.onViewClicked(v);
	}

	public final String getText(MCEWidgetTextProperties textField) {
		String text = null;
		
		switch (textField) {
		case MAIN_TEXT:
			text = mainText;
			break;
		case SECONDARY_TEXT:
			text = secondaryText;
			break;
		case BADGE_TEXT:
			text = badgeText;
			break;
		}
		
		return text;
	}
	

	public final void setText(MCEWidgetTextProperties textField, String text) {
		// Until isReady is true the call does nothing, so the text is not even stored in the
		// field.
		if (isReady()) {
		
			switch(textField) {
			case MAIN_TEXT:
				mainText = text;
				if (mainTextView != null) {
					mainTextView.setText(mainText);
					mainTextView.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
				
			case SECONDARY_TEXT:
				secondaryText = text;
				if (secondaryTextView != null) {
					secondaryTextView.setText(secondaryText);
					secondaryTextView.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			
			case BADGE_TEXT:
				badgeText = text;
				if (badgeTextView != null) {
					badgeTextView.setText(badgeText);
					badgeTextView.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			}
			
			// ExtendedWidget subclasses get updateViews after any text change, as they do in
			// parseJsonAndApply.
			if ((this instanceof ExtendedWidget)) {
				((ExtendedWidget)this).updateViews();
			}
		}
	}

	protected abstract boolean isReady();

	@Override
	protected final void parseJsonAndApply(JSONObject widgetJson, boolean apply) {
		mainText = widgetJson.optString("text", "");
		secondaryText = widgetJson.optString("secondaryText", "");
		badgeText = widgetJson.optString("badgeText", "");
		base64Icon = widgetJson.optString("base64Icon", "");
		// Android's optString gives the text "null" for a JSON null value, and that text is turned
		// into a real null here.
		if (base64Icon != null) {
			if ("null".equals(base64Icon)) {
				base64Icon = null;
			}
		}

		// The base call comes last because with apply set it runs applyProperties and updateViews,
		// which need the fields above filled.
		super.parseJsonAndApply(widgetJson, apply);
	}

	@Override
	protected final void reportClick(Param... params) {
		// Example: with the usual two params, type and position, result has three slots and the
		// text goes in the last; if mainText is empty that slot stays null. A null params array
		// sends only the text param, holding "" when empty.
		Param currentText = new Param("mainText", TextUtils.isEmpty(mainText) ? "" : mainText);
		if (params == null) {
			super.reportClick(currentText);
		} else {
			Param[] result = new Param[params.length + 1];
			System.arraycopy(params, 0, result, 0, params.length);
			if (!TextUtils.isEmpty(mainText)) {
				result[result.length - 1] = currentText;
			}
			super.reportClick(result);
		}
	}

	/**
	 * Builds the badge right-aligned and vertically centred, with a 5 dp left margin, bold text at
	 * size 15 in the host's badge colour and 8 dp by 4 dp padding; it is not added to any layout
	 * here.
	 */
	protected final void createBadgeView() {
		badgeTextView = new TextView(context);

		badgeTextView.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams imageTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		imageTextParams.leftMargin = ViewUtils.dpToPx(context, 5);
		badgeTextView.setLayoutParams(imageTextParams);
		badgeTextView.setId(nextId());
		badgeTextView.setGravity(Gravity.CENTER_HORIZONTAL);

		badgeTextView.setTextColor(host.getBadgeStyle().getTextColor(true));
		badgeTextView.setTypeface(null, Typeface.BOLD);
		ViewUtils.setTextSize(badgeTextView, 15.0F);
		ViewUtils.setBackground(badgeTextView, host.getBadgeBackground());

		int sidePadding = ViewUtils.dpToPx(context, 8);
		int topBottomPadding = ViewUtils.dpToPx(context, 4);
		badgeTextView.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
	}
	
	public final void setIcon(int resourceId) {
		if (isReady() && iconView != null) {
			iconView.setImageResource(resourceId);
		}
	}

	/**
	 * Counts plays of the icon animation; startIconAnimation sets it to 1 and playIconAnimation
	 * stops replaying once it reaches 3.
	 */
	int timesAnimated;

	/**
	 * Shows the pressed background and plays the icon bounce animation a few times
	 */
	public final void startIconAnimation() {
		timesAnimated = 1; 
		// The pressed background is set here and is not reset by the animation code.
		ViewUtils.setBackground(contentView, pressedDrawable);
		
		if (iconView != null) {
			// Posting runs the animation on the UI thread through the icon view's message queue.
			iconView.post(new Runnable() {
				@Override
				public void run() {
					TextWidget.playIconAnimation(TextWidget.this);
				}
			});
		}
	}

	private static void playIconAnimation(final TextWidget widget) {
		// Shrinks the icon to half size around its centre over 300 ms with acceleration, then from
		// 300 ms scales it by 2 with a bounce over 1000 ms.
		ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		ScaleAnimation bounceAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		shrinkAnimation.setInterpolator(new AccelerateInterpolator());
		bounceAnimation.setInterpolator(new BounceInterpolator());

		shrinkAnimation.setDuration(300);
		bounceAnimation.setStartOffset(300);
		bounceAnimation.setDuration(1000);

		// Passing false lets each child keep its own interpolator.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(shrinkAnimation);
		animationSet.addAnimation(bounceAnimation);

		animationSet.setFillEnabled(true);

		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Trace: the first play ends with the counter at 1, replays and sets 2; the second
				// replays and sets 3; the third stops, so three plays in all.
				if (widget.timesAnimated < 3) {
					TextWidget.playIconAnimation(widget);
					widget.timesAnimated++;
				}
			}
		});

		widget.iconView.startAnimation(animationSet);
		
	}
	

}
