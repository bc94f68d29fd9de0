/*
 * Wraps one entry of a native ad feed. The constructor stores the position, the raw JSON and the
 * listener, then parses the JSON straight away into a title, a description, image URLs and a click
 * URL. Fields are filled in order, so a failure partway leaves the earlier fields set while
 * isLoaded returns false and an error report is sent. Callers should check isLoaded before
 * trusting the getters.
 */
package com.ironsource.mobilcore;

import android.text.TextUtils;

import com.ironsource.mobilcore.ReportConstants.ReportType;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAdItem {

    private AdsCallbacks.NativeAdListener callback;
    private boolean loaded;
    private int position;
    private JSONObject json;
    private String title;
    private String description;
    private String imageUrl;
    private String coverImageUrl;
    private String clickUrl;

    public NativeAdItem(int position, JSONObject json, AdsCallbacks.NativeAdListener callback) {
        this.position = position;
        this.json = json;
        this.callback = callback;

        this.parse();
    }

    private static String stripFilePrefix(String url) {
        if (url.indexOf("file://") == 0) {
            return url.substring(7);
        } else {
            return url;
        }
    }

    private void parse() {
        try {
            title = json.getString("title");
            description = json.getString("desc");
            String baseUrl = ConfigManager.getInstance().getBaseUrl();
            // "title", "desc" and "img" are required, because getString throws when they are
            // missing and sends the whole item to the failure branch.
            imageUrl = stripFilePrefix(ResourceManager.joinPath(baseUrl, json.getString("img")));
            JSONArray extraArray = json.optJSONArray("extra");

            if (extraArray != null && extraArray.length() > 0) {
                for (int idx = 0; idx < extraArray.length(); idx++) {
                    // The first "extra" entry named "cover_img" with a non-empty value wins. An
                    // entry with no "name" throws and fails the item. If no entry matches,
                    // coverImageUrl stays null.
                    if (extraArray.getJSONObject(idx).getString("name").equals("cover_img")) {
                        String imgVal = extraArray.getJSONObject(idx).optString("value", null);
                        if (!TextUtils.isEmpty(imgVal)) {
                            coverImageUrl = ResourceManager.joinPath(baseUrl, imgVal);
                            coverImageUrl = stripFilePrefix(coverImageUrl);
                            break;
                        }
                    }
                }
            }
            clickUrl = json.getString("click");
            // Set last, so it is true only when every required key was read.
            loaded = true;
        } catch (Exception ex) {
            loaded = false;
            ReportSender.createReport(ReportType.REPORT_TYPE_ERROR)
                    .setExceptionLocation("got an invalid native ad feed item")
                    .send();
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final int getPosition() {
        return position;
    }

    public final JSONObject getJson() {
        return json;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getCoverImageUrl() {
        return coverImageUrl;
    }

    public final AdsCallbacks.NativeAdListener getCallback() {
        return callback;
    }
}
