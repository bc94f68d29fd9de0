/*
 * Builds an Intent that carries one report to the MobileCoreReport service. The constructor tags
 * the intent with the service type, the report type, a developer hash and a uid. The chained
 * setters then either write string extras directly or fill two JSON objects held in fields. Those
 * objects become extras only inside send, so every add call must come before send, which starts
 * the service with this intent.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;

import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;
import com.ironsource.mobilcore.ServiceConstants.ServiceType;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReportIntentBuilder extends Intent {
    /**
     * additionalParams travel as one JSON extra, which ReportSender.buildReportJson reads only for
     * event reports. flatParams are merged as top-level keys into a report of any type.
     */
    private JSONObject additionalParams;
    private JSONObject flatParams;
    private Context context;

    public ReportIntentBuilder(Context context, ReportType reportType) {
        super(context, MobileCoreReport.class);
        this.context = context;
        this.additionalParams = new JSONObject();
        this.flatParams = new JSONObject();
        this.putExtra("extra_service_type", ServiceType.SERVICE_TYPE_REPORT);
        // The enum's ordinal is stored, not its name, so the number depends on the declaration
        // order of ReportType.
        this.putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr", reportType.ordinal());
        this.putExtra("1%dns#ge1%dk1%do1%dt", MobileCore.loadDeveloperHash(context));
        this.putExtra("s#gds#gis#g_s#ge1%du1%dqs#gi1%dn1%dus#g_s#ga1%dr1%dt1%dxs#ge", ConfigLoader.getInstance(context).getUid());
    }

    public final ReportIntentBuilder setResult(ReportAction resultType) {
        // setResult and setResultString write the same extra, so whichever is called later wins.
        this.putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", resultType.getValue());
        return this;
    }

    // On Android frames 0 to 2 are the VM, Thread.getStackTrace and this method, so 3 is the caller
    public final ReportIntentBuilder setException(Exception e) {
        // Index 3 relies on the frame layout described above, so this must be called directly from
        // the method being reported. Wrapping it in another helper shifts the frames and names the
        // wrong method.
        final String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", DeviceUtils.formatException(e, methodName));
        return this;
    }

    public final ReportIntentBuilder setExceptionWithMessage(Exception e, String msg) {
        // Uses the same frame index as setException. The result is the formatted exception
        // followed by " ### " and the message.
        final String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        final String envelopedMsg = DeviceUtils.formatException(e, methodName) + " ### " + msg;
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", envelopedMsg);
        return this;
    }

    public final ReportIntentBuilder setResultString(String result) {
        this.putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result", result);
        return this;
    }

    /**
     * A JSONException from put is swallowed, so a rejected value is simply left out and the chain
     * continues.
     */
    public final ReportIntentBuilder addFlatLong(String key, long val) {
        try {
            this.flatParams.put(key, val);
        } catch (JSONException e) {}
        return this;
    }

    public final ReportIntentBuilder setFlow(String flow, String flowType) {
        this.putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow", flow);
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type", flowType);
        return this;
    }

    public final ReportIntentBuilder setEvent(String component, String event, String action) {
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_component", component);
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_event", event);
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_action", action);
        return this;
    }

    public final ReportIntentBuilder addBoolean(String key, boolean val) {
        try {
            this.additionalParams.put(key, val);
        } catch (JSONException e) {}
        return this;
    }


    public final ReportIntentBuilder addStringArray(String key, String[] val) {
        try {
            // val must not be null, because Arrays.asList would throw outside the try. Array order
            // is kept in the JSON array.
            JSONArray jsonArr = new JSONArray(Arrays.asList(val));
            this.additionalParams.put(key, jsonArr);
        } catch (JSONException e) {}
        return this;
    }

    public final ReportIntentBuilder setOffers(JSONArray val) {
        // The array is serialised at once with EventSender.toJsonString, and the resulting string
        // replaces any offers set earlier.
        this.setOffersString(EventSender.toJsonString(val));
        return this;
    }

    public final ReportIntentBuilder setOffersString(String val) {
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offers", val);
        return this;
    }

    /**
     * Each call writes a one-element array over the offers extra, so after two calls only the
     * second offer is sent. A null offer leaves the extra untouched.
     */
    public final ReportIntentBuilder addOffer(JSONObject val) {
        if (val != null) {
            JSONArray offerArray = new JSONArray();
            offerArray.put(val);
            this.setOffers(offerArray);
        }
        return this;
    }

    public final ReportIntentBuilder addString(String key, String val) {
        // A null value is skipped rather than stored as a JSON null, unlike addBoolean, which
        // always stores.
        if (val != null) {
            try {
                this.additionalParams.put(key, val);
            } catch (JSONException e) {}
        }
        return this;
    }

    public final ReportIntentBuilder addFlatString(String key, String val) {
        if (val != null) {
            try {
                this.flatParams.put(key, val);
            } catch (JSONException e) {}
        }
        return this;
    }

    public final ReportIntentBuilder setExceptionLocation(String envelope) {
        // This shares the exception extra with setException and setExceptionWithMessage, so the
        // last of the three to be called wins. The text is "method ### envelope" with no exception
        // details.
        final String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex", methodName + " ### " + envelope);
        return this;
    }


    /**
     * params must not be null. Null entries are skipped, and a failed put is printed and skipped
     * without stopping the loop.
     */
    public final ReportIntentBuilder addParams(ParamsHolder.Param[] params) {
        for (ParamsHolder.Param param : params) {
            if (param != null) {
                try {
                    this.additionalParams.put(param.key, param.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    public final void send() {
        // An empty object adds no extra, so the receiver sees the extra as missing and adds no
        // field for it.
        if (this.additionalParams.length() > 0) {
            this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_additional_params",
                    this.additionalParams.toString());
        }
        if (this.flatParams.length() > 0) {
            this.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flat_additional_params",
                    this.flatParams.toString());
        }
        // Uses the context passed to the constructor and starts the service with this intent,
        // which by now carries all the extras.
        this.context.startService(this);
    }
}
