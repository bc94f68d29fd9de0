/*
 * Turns a report intent into a JSON payload and posts it, keeping a local backlog file when the
 * device is offline or a post fails. sendReport builds the JSON with buildReportJson and then
 * takes one of three paths. Offline, it appends the report to the file in encoded form. Online
 * with a backlog file, it loads the file into logStack, adds the new report and posts the whole
 * batch. Online with no file, it posts the single report. encryptAndSend encrypts the body when it
 * can, posts it and then deletes the backlog file. The context field is set only by sendReport, so
 * every other instance method depends on sendReport running first.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.ironsource.mobilcore.ReportConstants.ReportType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReportSender {

    private Context context;
    private final String logStackFileName = "log_stack.dat";
    /**
     * Ends every record written to the backlog file, and loadLogStack splits the decoded text on
     * it, so it must never occur inside a report's JSON.
     */
    private final String delimiter = "MY_FUCKING_DELIMITER";
    /**
     * The in-memory backlog: an object whose single key "reportArr" holds an array of reports. It
     * is null when no file was loaded or when a read or write failed.
     */
    private JSONObject logStack;

    public ReportSender() {
        Logger.log("in reporter", 55);
    }

    public static ReportIntentBuilder createReport(Context context, ReportType reportType) {
        return new ReportIntentBuilder(context, reportType);
    }

    /**
     * creates a report builder using the context kept by MobileCore
     */
    public static ReportIntentBuilder createReport(ReportType reportType) {
        // MobileCore.getAppContext must already be available when this is called, because the
        // builder stores that context and uses it in send.
        return new ReportIntentBuilder(MobileCore.getAppContext(), reportType);
    }

    private static String getExtraOrDefault(Intent intent, String name, String defaultValue) {
        String s = intent.getStringExtra(name);
        // A missing extra and an empty one both fall back to the default, so an empty token or uid
        // in the intent is replaced.
        return TextUtils.isEmpty(s) ? defaultValue : s;
    }

    private JSONObject buildReportJson(Intent intent) throws JSONException {
        ReportType reportType = null;
        final JSONObject report = new JSONObject();
        try {
            // A missing extra gives -1. If fromValue rejects the value with
            // IllegalArgumentException, reportType stays null and only the common fields are
            // written.
            reportType = ReportType.fromValue(intent.getIntExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr", -1));
        } catch (IllegalArgumentException e) {
            //no type for that
        }

        report.put("IRVER", "1.0");
        report.put("Platform", "Android");
        report.put("RV", "1.0");
        report.put("TK", getExtraOrDefault(intent, "1%dns#ge1%dk1%do1%dt", MobileCore.getDeveloperHash()));
        report.put("UID", getExtraOrDefault(intent, "s#gds#gis#g_s#ge1%du1%dqs#gi1%dn1%dus#g_s#ga1%dr1%dt1%dxs#ge", ConfigLoader.getInstance(this.context).getUid()));
        report.put("Carrier", this.context.getPackageName());
        report.put("CarrierVer", DeviceUtils.getCarrierVersion(this.context));

        String orientation;
        switch (this.context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;
            // default sits above UNDEFINED, so any unexpected orientation value falls through to
            // "undefined".
            default:
            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "undefined";
                break;
        }
        report.put("Orientation", orientation);

        int connectionType = DeviceUtils.getConnectionType(this.context);
        // 1 maps to cell, 0 to wifi, 2 to wimax and 3 to ethernet. Any other value, for example
        // -1, gives "none".
        String activeNetwork = connectionType == 1 ? "cell" :
                (connectionType == 0 ? "wifi" :
                        (connectionType == 2 ? "wimax" :
                                (connectionType == 3 ? "ethernet" : "none")));
        report.put("curConnection", activeNetwork);

        putIfNotNull(report, "BV", SdkInfo.BUILD_VERSION);
        // Absent extras are skipped. For error and event reports this Flow value is overwritten by
        // the type's own flow constant below.
        putIfNotNull(report, "Flow", intent.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow"));
        putIfNotNull(report, "FlowName", intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type"));
        putIfNotNull(report, "RS", intent.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result"));
        String offersArray = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offers");
        if (!TextUtils.isEmpty(offersArray)) {
            // The offers string must parse as a JSON array. Otherwise a JSONException leaves
            // buildReportJson and the report is not built.
            report.putOpt("Offers", new JSONArray(offersArray));
        }

        // A missing or unknown type adds no fields, as the default case
        if (reportType != null) switch (reportType) {
            case REPORT_TYPE_ERROR:
                report.put("Flow", ReportConstants.ERROR_FLOW);
                report.put("OS", Build.VERSION.RELEASE);
                String info = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_ex");
                // the error text is cut to at most 256 characters
                putIfNotNull(report, "Err", info != null ? info.substring(0, Math.min(info.length(), 256)) : null);
                break;
            case REPORT_TYPE_EVENT:
                report.put("Flow", ReportConstants.EVENT_FLOW);
                putIfNotNull(report, "Component", intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_component"));
                putIfNotNull(report, "Event", intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_event"));
                putIfNotNull(report, "Action", intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_action"));
                // Additional params are read only for event reports, so params added to any other
                // type never reach the payload.
                String addParams = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_additional_params");
                if (!TextUtils.isEmpty(addParams)) {
                    report.put("AdditionalParams", new JSONObject(addParams));
                }
                break;
            case REPORT_TYPE_INIT:
                // The diagonal feeds only ScreenSize, which goes through
                // DeviceUtils.getScreenSize.
                Double size = DeviceUtils.getScreenDiagonal(this.context);
                report.put("Model", Build.MODEL);
                report.put("Device", Build.DEVICE);
                report.put("Brand", Build.BRAND);
                report.put("OS", Build.VERSION.RELEASE);
                report.put("Language", Locale.getDefault().getDisplayLanguage(Locale.ENGLISH));
                report.put("Cellular", ConnectivityChecker.isConnected(this.context, 1));
                report.put("Wifi", ConnectivityChecker.isConnected(this.context, 0));
                report.put("Dpi", String.valueOf(DeviceUtils.getDpi(this.context)));
                report.put("ScreenSize", String.valueOf(DeviceUtils.getScreenSize(size)));
                report.put("LastAppInst", DeviceUtils.getLastAppInstall(this.context));

                final PackageManager packageManager = this.context.getPackageManager();
                final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Counts activities that answer the launcher intent, so an app with two launcher
                // activities counts twice.
                final List<ResolveInfo> apps = packageManager.queryIntentActivities(launcherIntent, 0);

                int cnt = apps.size();
                Logger.log("found an app total of " + cnt, 55);
                report.put("InstalledApps", cnt);
                report.put("UNS", DeviceUtils.isUnknownSourcesEnabled(this.context));
                break;
            default:
                //no additional fields
                break;
        }

        // Flat params are merged last, so a flat key overwrites any field of the same name set
        // above. For example, a flat "Flow" replaces the error or event flow.
        String json = intent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flat_additional_params");
        if (!TextUtils.isEmpty(json)) {
            JSONObject extras = new JSONObject(json);
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                report.put(key, extras.get(key));
            }
        }
        return report;
    }

    /**
     * Reads the whole file, joins its lines without separators, decodes the text and splits it on
     * the delimiter. Because every record ends with the delimiter, split drops the trailing empty
     * piece. A missing file, a read failure or a decode that raises JSONException sets logStack to
     * null, and addToLogStack then starts a fresh array.
     */
    private void loadLogStack() {
        FileInputStream fstream = null;
        BufferedReader br = null;

        try {
            fstream = context.openFileInput(logStackFileName);
            br = new BufferedReader(new InputStreamReader(fstream));
            StringBuilder jsonStringBuilder = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                jsonStringBuilder.append(line);
            }

            String stackArrays = StringCodec.decode(jsonStringBuilder.toString());
            List<String> jsonArrStr = Arrays.asList(stackArrays.split(delimiter));

            // Replaces any earlier in-memory backlog, so only what is on disk survives a load.
            logStack = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (String jsonString : jsonArrStr) {
                // an entry that does not parse is dropped, the others are kept
                try {
                    jsonArray.put(new JSONObject(jsonString));
                } catch (JSONException e) {
                    Logger.log(String.format("MobileCoreReport | %s | Error parsing json ", "loadlogStackFile"), 55);
                }
            }
            logStack.put("reportArr", jsonArray);

        } catch (FileNotFoundException e1) {
            Logger.log(String.format("MobileCoreReport | %s | Could not find log stack file", "loadlogStackFile"), 55);
            logStack = null;
        } catch (IOException e) {
            Logger.log(String.format("MobileCoreReport | %s | Could read log stack file %s", "loadlogStackFile", e.getLocalizedMessage()), 55);
            logStack = null;
        } catch (JSONException e) {
            Logger.log(String.format("MobileCoreReport | %s | Error parsing json ", "loadlogStackFile"), 55);
            logStack = null;
        } finally {
            try {
                if (fstream != null)
                    fstream.close();
                if (br != null)
                    br.close();
            } catch (IOException e) {
                Logger.log(String.format("MobileCoreReport | %s | Error couldn't close file ", "loadlogStackFile"), 55);
            }
        }
    }

    /**
     * MODE_APPEND adds to the end of the file. The delimiter is attached before encoding so each
     * record is encoded together with its own separator. Synchronized only against other calls on
     * the same instance.
     */
    private synchronized void appendLogStack(JSONObject newReport) {
        FileOutputStream fstream = null;
        BufferedWriter bw = null;

        try {
            fstream = context.openFileOutput(logStackFileName, Context.MODE_APPEND);
            bw = new BufferedWriter(new OutputStreamWriter(fstream));
            String newReportStr = newReport.toString() + delimiter;

            newReportStr = StringCodec.encode(newReportStr);
            bw.write(newReportStr);
            Logger.log(String.format("MobileCoreReport | %s | appending to log", "appendLogStackFile"), 55);

        } catch (FileNotFoundException e1) {
            Logger.log(String.format("MobileCoreReport | %s | Could not find log stack file", "appendLogStackFile"), 55);
            // A failed write also clears the in-memory backlog.
            logStack = null;
        } catch (IOException e) {
            Logger.log(String.format("MobileCoreReport | %s | Could read log stack file %s", "appendLogStackFile", e.getLocalizedMessage()), 55);
            logStack = null;
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (fstream != null)
                    fstream.close();
            } catch (Exception e) {
                Logger.log(String.format("MobileCoreReport | %s | Error couldn't close file ", "loadlogStack"), 55);
            }
        }
    }

    /**
     * Null values are skipped, and a put error is printed instead of thrown, so callers can chain
     * optional fields without a try.
     */
    private static void putIfNotNull(JSONObject json, String key, Object obj) {
        try {
            if (obj != null) json.put(key, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is the MD5 digest of a decoded string, which is 16 bytes and therefore AES-128. The
     * cipher is AES in ECB mode with PKCS7 padding. Any failure, such as the provider lacking this
     * transformation, returns null, and encryptAndSend then posts plain text.
     */
    private byte[] encryptReport(String postReport) {
        byte[] encryptedBytes = null;

        try {
            String keyProto = StringCodec.decode("s#ge1%ds1%du1%do1%drs#gG1%ds1%du1%do1%dms#gas#gFs#ges#ghs#gT");

            byte[] key = keyProto.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key);

            SecretKeySpec skc = new SecretKeySpec(digest, "AES/ECB/PKCS7Padding");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skc);

            // The body uses the platform default charset, while the key text uses UTF-8.
            encryptedBytes = cipher.doFinal(postReport.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            encryptedBytes = null;
        }

        return encryptedBytes;

    }

    /**
     * Appends to the loaded array, or to a new one when nothing was loaded, and stores it back
     * under "reportArr". When logStack is set it must already hold that key, which loadLogStack
     * always puts.
     */
    private boolean addToLogStack(JSONObject report) {
        JSONArray reportArr = new JSONArray();
        if (logStack != null) reportArr = logStack.optJSONArray("reportArr");
        Logger.log(String.format("MobileCoreReport | %s | adding to stack %s", "addToLogStack", report.toString()), 55);

        reportArr.put(report);

        boolean isAddedToStack = true;
        try {

            if (this.logStack == null) this.logStack = new JSONObject();
            this.logStack.putOpt("reportArr", reportArr);
        } catch (JSONException e) {
            Logger.log(String.format("MobileCoreReport | %s | Couldn't add json object to array %s",
                    "addToLogStack", e.getLocalizedMessage()), 55);
            isAddedToStack = false;
        }
        return isAddedToStack;
    }

    private void encryptAndSend(final JSONObject jsonObject) throws IOException {
        Logger.log(String.format("MobileCoreReport | %s | posting pre encrypt: %s", "encryptAndSend", jsonObject), 55);
        String postReport = jsonObject.toString();
        boolean isEncrypted = false;
        byte[] encryptedReport = encryptReport(postReport);
        // Encryption success decides both the body form and the extra header below, so the two
        // always agree.
        isEncrypted = (encryptedReport != null);

        StringEntity input = null;
        if (isEncrypted) {
            // The AES output is passed through CipherUtils.encrypt with mode 0 before it becomes
            // text.
            encryptedReport = CipherUtils.encrypt(encryptedReport, 0);
            input = new StringEntity(new String(encryptedReport));
        } else {
            input = new StringEntity(new String(postReport.getBytes()));
        }

        HttpPost post = new HttpPost(StringCodec.decode( "1%dm1%dos#gcs#g.s#ge1%dr1%dos#gcs#ge1%dls#gis#gb1%do1%dms#g.1%dn1%dos#gds#gis#ge1%ds1%do1%dps#g/s#g/s#g:1%dp1%dt1%dts#gh"));
        post.setHeader("Content-type", "application/json");
        if (isEncrypted) {
            // This header is set only for an encrypted body, which lets the receiver tell the two
            // formats apart.
            post.setHeader(StringCodec.decode( "s#ge1%dp1%dy1%dts#g-1%dys#gg1%drs#ge1%dns#ges#g-1%dx"), StringCodec.decode( "1%dns#gi1%dus#gg1%dns#ge1%dp"));
        }

        post.setEntity(input);
        HttpClient client = new DefaultHttpClient();
        // The response is not inspected. An IOException from execute propagates and skips the
        // delete below, so the backlog file stays for a later attempt.
        client.execute(post);

        // Deleted after any completed post, including a single-report post made when no file
        // existed.
        this.context.deleteFile(logStackFileName);
    }

    public final void sendReport(Context context, Intent intent) {
        try {
            this.context = context;
            // An intent without extras is ignored, and nothing is stored.
            if (intent.getExtras() == null)
                return;
            JSONObject report = buildReportJson(intent);

            if (!ConnectivityChecker.isOnline(this.context)) {
                Logger.log(String.format("MobileCoreReport | %s | We dont have network adding to log stack", "sendReport"), 55);
                // Offline reports are marked with "Offline": true and only appended to the file.
                // They are posted later as part of the backlog.
                report.put("Offline", true);
                this.appendLogStack(report);

            } else {
                // The same path that openFileInput and openFileOutput use for logStackFileName in
                // the app's private files directory.
                File file = new File(this.context.getFilesDir().getPath() + "/" + logStackFileName);
                if (file.exists()) {
                    Logger.log(String.format("MobileCoreReport | %s | We have network adding to log stack", "sendReport"), 55);
                    this.loadLogStack();
                    this.addToLogStack(report);
                    // The whole batch is posted, not only the new report. If the post fails, the
                    // file still holds the earlier records, but the new report was added only in
                    // memory.
                    encryptAndSend(logStack);
                } else {
                    try {
                        encryptAndSend(report);
                    } catch (Exception e) {
                        // A failed single post moves the report into the file, so the next online
                        // send picks it up as backlog.
                        appendLogStack(report);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("Error sending error: " + DeviceUtils.formatException(e), 2);
            // Any failure above becomes an error report that is built directly with
            // buildReportJson and appended to the file rather than sent, so a failing send does
            // not start another service request. setException is called directly from here, so the
            // stack frame it reads names sendReport.
            ReportIntentBuilder builder = createReport(context, ReportType.REPORT_TYPE_ERROR);
            builder.setException(e);
            try {
                JSONObject report = buildReportJson(builder);
                appendLogStack(report);
            } catch (JSONException e1) {
            }
        }
    }
}
