/*
 * Stand-in for the mobileCore SDK's WidgetHost: the slider menu that slider widgets are added to,
 * with their touch, text and badge looks. Without the ad server no menu is built, so nothing
 * creates one here.
 */
package com.ironsource.mobilcore;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class WidgetHost {

	static final class ViewStyle {
		private final int normalColor;
		private final int pressedColor;

		ViewStyle(int normalColor, int pressedColor) {
			this.normalColor = normalColor;
			this.pressedColor = pressedColor;
		}

		int getTextColor(boolean normal) {
			return normal ? normalColor : pressedColor;
		}
	}

	private final ViewGroup menu;

	WidgetHost(ViewGroup menu) {
		this.menu = menu;
	}

	void addWidgetView(View view) {
		menu.addView(view);
	}

	Drawable getPressedBackground() {
		return new ColorDrawable(Color.LTGRAY);
	}

	void applyTextColors(boolean normal, ViewStyle style, TextView... views) {
		for (TextView view : views) {
			view.setTextColor(style.getTextColor(normal));
		}
	}

	ViewStyle getBadgeStyle() {
		return new ViewStyle(Color.WHITE, Color.WHITE);
	}

	Drawable getBadgeBackground() {
		GradientDrawable badge = new GradientDrawable();
		badge.setCornerRadius(8.0F);
		badge.setColor(Color.RED);
		return badge;
	}
}
