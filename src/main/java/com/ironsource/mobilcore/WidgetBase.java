/*
 * Base class for slider menu widgets: the constructor lets the subclass build contentView, wraps
 * it in a vertical container and adds that to the host. parseJsonAndApply reads the id,
 * close-on-click flag and click callback, installs a click listener that runs onViewClicked,
 * broadcasts the callback and sends a click report, then optionally applies properties and
 * listeners. Widgets nest through parent, and visibility changes walk up that chain.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportType;
import com.ironsource.mobilcore.ParamsHolder.Param;

/**
 * Base class for slider menu widgets
 * 
 */
abstract class WidgetBase {

	public enum WidgetVisibility {
		VISIBLE, HIDDEN, SHOWING
	}

	protected View contentView;
	protected Context context;
	protected String id;
	protected int position;
	protected WidgetHost host;
	/**
	 * Defaults to true when the JSON leaves it out; read by closeSliderIfNeeded.
	 */
	protected boolean closeSliderOnClick;
	// The top View element that is added to the host; it wraps the contentView.
	protected View container;

	protected WidgetParent parent;
	private int idCounter;
	private WidgetVisibility state = WidgetVisibility.HIDDEN;

	protected Activity activity;
	String clickCallback;

	public WidgetBase(Context context, WidgetHost host) {
		this.context = context;
		this.host = host;
		idCounter = 1;
		// -1 means no position, and clicks then report a null position.
		position = -1;
		// initViews must set contentView, since setContainer adds it to the container right after.
		initViews();

		setContainer();

		// Subclasses return false from shouldAddToParent to keep the container out of the host.
		if (shouldAddToParent()) {
			this.host.addWidgetView(container);
		}
	}

	private void setContainer() {
		container = new LinearLayout(context);

		LinearLayout layout = (LinearLayout) container;
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(contentView);
	}

	public abstract String getType();

	public void setPosition(int position) {
		this.position = position;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	protected void onViewClicked(View v) {

	}

	protected abstract void initViews();

	public void setState(WidgetVisibility state) {
		this.state = state;
	}

	public final void setParent(WidgetParent parent) {
		this.parent = parent;
		if (this.parent != null) {
			// A hidden child hides its new parent as well.
			boolean isVisible = container.getVisibility() == View.VISIBLE;
			if (!isVisible) {
				this.parent.setVisible(false);
			}
		}
	}

	protected final void sendCallback(String callbackId) {
		Intent intent = new Intent("com.ironsource.mcslidermenu.MCWidgetCallbackAction");
		intent.putExtra("callbackId", callbackId);
		context.sendBroadcast(intent);
	}

	protected abstract void applyProperties();

	protected abstract void applyListeners();

	public abstract void parseJson(JSONObject widgetJson);

	protected void parseJsonAndApply(JSONObject widgetJson, boolean apply) {
		id = widgetJson.optString("id", "");
		closeSliderOnClick = widgetJson.optBoolean("closeSliderOnClick", true);

		JSONObject eventsObj = widgetJson.optJSONObject("events");
		if (eventsObj != null) {
			// Without an events object a callback from an earlier parse stays in place.
			clickCallback = eventsObj.optString("onClick", "");
		}

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewClicked(v);

				if (!TextUtils.isEmpty(clickCallback)) {
					sendCallback(clickCallback);
				}

				// Read at click time, so a later setPosition call is reflected in the report.
				String position = WidgetBase.this.position >= 0 ? String.valueOf(WidgetBase.this.position) : null;
				reportClick(new Param("type", getType()), new Param("position", position));
			}
		});

		if (apply) {
			// Order: properties, then ExtendedWidget updateViews, then listeners.
			applyProperties();
			if (this instanceof ExtendedWidget) {
				((ExtendedWidget)this).updateViews();
			}
			applyListeners();
		}
	}
	
	public final void setVisible(boolean isVisible) {
		WidgetBase widget = this;
		while (true) {
			// WidgetParent is itself a WidgetBase, so each ancestor's container gets the same
			// visibility: showing a nested widget shows all its parents and hiding it hides them
			// too.
			widget.container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			if (widget.parent == null) {
				return;
			}
			widget = widget.parent;
		}
	}

	protected void reportClick(Param... params) {
		ReportSender.createReport(ReportType.REPORT_TYPE_EVENT).setEvent("slider", "widget", "click").addParams(params).send();
	};
	
	protected boolean shouldAddToParent() {
		return true;
	}

	public final String getId() {
		return id;
	}

	public final View getView() {
		return container;
	}

	protected final int nextId() {
		// Starts at 1 for each widget and rises by one per call, so ids are unique only within one
		// widget.
		return idCounter++;
	}

	protected final void closeSliderIfNeeded() {
		if (closeSliderOnClick) {
			SliderManager.getInstance().closeSliderMenu(true);
		}
	}

	protected final WidgetVisibility getState() {
		return state;
	}

}
