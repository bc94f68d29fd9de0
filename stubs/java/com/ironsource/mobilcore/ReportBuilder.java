/*
 * Stand-in for the mobileCore SDK's ReportBuilder: the older names of the report calls, passed on to
 * ReportSender's ReportIntentBuilder. Reports end in MobileCoreReport, which sends nothing.
 */
package com.ironsource.mobilcore;

import android.content.Context;

import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;

final class ReportBuilder {

	private final ReportIntentBuilder report;

	private ReportBuilder(ReportIntentBuilder report) {
		this.report = report;
	}

	static ReportBuilder createReport(Context context, ReportType reportType) {
		return new ReportBuilder(ReportSender.createReport(context, reportType));
	}

	static ReportBuilder createReport(ReportType reportType) {
		return new ReportBuilder(ReportSender.createReport(reportType));
	}

	ReportBuilder setException(Exception e) {
		report.setException(e);
		return this;
	}

	ReportBuilder setFlow(String flow, String flowType) {
		report.setFlow(flow, flowType);
		return this;
	}

	ReportBuilder setAction(ReportAction action) {
		report.setResult(action);
		return this;
	}

	ReportBuilder setOffers(String offers) {
		report.setOffersString(offers);
		return this;
	}

	ReportBuilder setEvent(String id, String event, String source) {
		report.setEvent(id, event, source);
		return this;
	}

	ReportBuilder addParams(ReportParams.Param[] params) {
		report.addParams(params);
		return this;
	}

	void send() {
		report.send();
	}
}
