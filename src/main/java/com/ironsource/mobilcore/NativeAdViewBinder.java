/*
 * Fits native ad layouts from the host app with compliance UI and fills them with ad data, finding
 * each view by resource id name at run time. applyCompliance styles or generates a compliance
 * label and, unless hidden, a badge overlay, and returns the view to use in place of its input.
 * The ids of generated views are kept in static fields so that bindViews can find them in any
 * later layout. bindViews caches one layout's views, and bindAd, which needs bindViews to have run
 * first, writes an ad's texts, starts its image loads and sets the click listener.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

final class NativeAdViewBinder {
    /**
     * Read only by applyCompliance and shared by every binder, so hideComplianceBadge affects only
     * views wrapped after it is called.
     */
    private static Boolean complianceBadgeHidden = false;
    /**
     * Id of the generated compliance label, where 0 means none has been generated yet. It is
     * created once and reused for every ad, so bindViews can look up the same id in each row.
     */
    private static int complianceViewId = 0;
    /**
     * Same scheme as complianceViewId, for the generated badge image.
     */
    private static int complianceBadgeId = 0;
    private TextView complianceView;
    private ImageView bannerView;
    private TextView descriptionView;
    private ImageView complianceBadgeView;
    private NativeAdItem nativeAdData;
    private ImageView iconView;
    private View rootView;
    /**
     * Image loads started by the last bindAd. bindViews creates the list fresh, and the next
     * bindAd cancels its tasks so a reused row gets no image from an earlier ad.
     */
    private ArrayList pendingTasks;
    private TextView titleView;

    /**
     * Returns the view to display, which is a new RelativeLayout wrapping the input when a badge
     * is added, so callers must use the result. Any exception is reported, and the view is
     * returned as it stands at that point.
     */
    public static View applyCompliance(Context context, View view, AdsCallbacks.Style style) {
        try {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            View complianceTextView = findViewByName(view, resources, "mc_nativeAd_complianceTV", packageName);
            if (complianceTextView == null) {
                // No compliance label in the layout: put a generated one in front of the main text view
                TextView mainTextView = (TextView) findViewByName(view, context.getResources(), "mc_nativeAd_mainTV",
                        context.getPackageName());
                // The params and child index are read before removal, so the new horizontal
                // wrapper takes the main text's exact place and size among its siblings.
                ViewGroup.LayoutParams params = mainTextView.getLayoutParams();
                TextView newComplianceView = new TextView(context);
                styleComplianceView(context, newComplianceView, style);
                if (complianceViewId == 0) {
                    complianceViewId = ViewUtils.generateViewId();
                }
                newComplianceView.setId(complianceViewId);
                ViewGroup parent = (ViewGroup) mainTextView.getParent();
                int index = parent.indexOfChild(mainTextView);
                parent.removeView(mainTextView);
                LinearLayout layout = new LinearLayout(context);
                // The label sits left of the main text.
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(params);
                layout.addView(newComplianceView);
                layout.addView(mainTextView);
                parent.addView(layout, index);
            } else {
                styleComplianceView(context, (TextView) complianceTextView, style);
            }
            if (!complianceBadgeHidden) {
                View badgeView = findViewByName(view, resources, "mc_nativeAd_complianceBadgeIV", packageName);
                if (badgeView == null) {
                    // No badge in the layout: wrap the ad view and overlay a badge on the right
                    int padding = ViewUtils.dpToPx(context, 3.0F);
                    RelativeLayout layout = new RelativeLayout(context);
                    // AbsListView params are the type list views expect on their item views.
                    layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout badgeRow = new LinearLayout(context);
                    // The row aligns to the parent's right edge and is added after the ad view, so
                    // the badge is drawn over the ad's top-right corner.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    badgeRow.setLayoutParams(params);
                    badgeRow.setOrientation(LinearLayout.HORIZONTAL);
                    badgeRow.setGravity(Gravity.CENTER_VERTICAL);
                    badgeRow.setPadding(padding, padding, padding, padding);
                    ImageView badgeImage = new ImageView(context);
                    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    badgeParams.rightMargin = padding;
                    badgeImage.setLayoutParams(badgeParams);
                    badgeImage.setImageBitmap(style.getBadgeBitmap());
                    if (complianceBadgeId == 0) {
                        complianceBadgeId = ViewUtils.generateViewId();
                    }
                    badgeImage.setId(complianceBadgeId);
                    badgeRow.addView(badgeImage);
                    layout.addView(view);
                    layout.addView(badgeRow);
                    view = layout;
                } else {
                    ((ImageView) badgeView).setImageBitmap(style.getBadgeBitmap());
                }
            }
        } catch (Exception e) {
            ReportSender.createReport(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
        return view;
    }

    /**
     * Resolves the id name in the app's own package at run time, then searches the view's subtree
     * for that id.
     */
    private static View findViewByName(View view, Resources resources, String name, String packageName) {
        return view.findViewById(resources.getIdentifier(name, "id", packageName));
    }

    private static void styleComplianceView(Context context, TextView view, AdsCallbacks.Style style) {
        // Gives the label 3 dp of side padding and a filled background with 8-pixel rounded
        // corners, taking both colors from the style.
        int padding = ViewUtils.dpToPx(context, 3.0F);
        view.setTextColor(style.getTextColor());
        view.setPadding(padding, 0, padding, 0);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(8.0F);
        drawable.setColor(style.getBackgroundColor());
        ViewUtils.setBackground(view, drawable);
    }

    /**
     * Shows the placeholder at once and replaces it once the async load finishes; with a null url
     * only the placeholder stays. The task goes into pendingTasks, so bindViews must have run
     * first.
     */
    private void loadImageIntoView(String url, ImageView imageView, Bitmap placeholder) {
        imageView.setImageBitmap(placeholder);
        if (url != null) {
            AsyncTask task = ViewUtils.loadBitmapAsync(url, new ViewUtils.BitmapLoadListener() {
                @Override
                public final void onLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        Bitmap scaledBitmap = ViewUtils.scaleForScreen(MobileCore.getAppContext(), bitmap);
                        if (scaledBitmap != null) {
                            // Fit the view's width and keep the aspect ratio; a view not yet measured, or
                            // hidden, has no width and takes the bitmap as it is
                            int width = imageView.getWidth();
                            // For example, a width of 300 and a scaled 600x400 bitmap give
                            // 300x200, because the height is 300 * 400 / 600 in integer
                            // arithmetic.
                            imageView.setImageBitmap(width == 0 ? scaledBitmap : Bitmap.createScaledBitmap(scaledBitmap, width, (width * scaledBitmap.getHeight()) / scaledBitmap.getWidth(), false));
                            imageView.setAdjustViewBounds(true);
                        }
                    } else {
                        // A null bitmap is reported as an error naming the url, apart from the
                        // onFailed path.
                        ReportSender.createReport(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionLocation("loadImageIntoIVAsync, " + url + " is null").send();
                    }
                }

                @Override
                public final void onFailed() {
                    ReportSender.createReport(ReportConstants.ReportType.REPORT_TYPE_ERROR).setExceptionLocation("loadImageIntoIVAsync, Failed to decode " + url).send();
                }
            });
            this.pendingTasks.add(task);
        }
    }

    public final NativeAdItem getNativeAdData() {
        return this.nativeAdData;
    }

    /**
     * Logs at level 2. One name means a single mandatory id is missing, and several mean at least
     * one of them is needed. An empty call logs nothing.
     */
    private static void logMissingIds(String ... idNames) {
        if (idNames.length == 1) {
            Logger.log("The layout passed to mobileCore does not contain the mandatory '" + idNames[0] +
                    "' id. please refer to the documentation for more information", 2);
        }
        else if (idNames.length > 1) {
            Logger.log("The layout passed to mobileCore must contain at least one of the following ids:" + Arrays.toString(idNames) + ". please refer to the documentation for more information", 2);
        }
    }

    /**
     * Inflates a throwaway copy of the layout only to check its ids. The layout needs an icon or
     * banner image plus the main text, and both checks run, so each missing group is logged before
     * false is returned.
     */
    public static boolean hasRequiredViews(Context context, LayoutInflater inflater, int layoutId) {
        boolean result = true;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        View rootView = inflater.inflate(layoutId, null);
        View iconView = findViewByName(rootView, resources, "mc_nativeAd_iconIV", packageName);
        View bannerView = findViewByName(rootView, resources, "mc_nativeAd_bannerIV", packageName);
        View mainTextView = findViewByName(rootView, resources, "mc_nativeAd_mainTV", packageName);
        if (iconView == null && bannerView == null) {
            logMissingIds("mc_nativeAd_iconIV", "mc_nativeAd_bannerIV");
            result = false;
        }
        if (mainTextView == null) {
            logMissingIds("mc_nativeAd_mainTV");
            result = false;
        }
        return result;
    }

    /**
     * Affects only later applyCompliance calls; views already wrapped keep their badge, and
     * nothing here turns the badge back on.
     */
    public static void hideComplianceBadge() {
        complianceBadgeHidden = true;
    }

    /**
     * True only when the layout defines both the compliance label and the badge; like
     * hasRequiredViews, it inflates a throwaway copy.
     */
    public static boolean hasComplianceViews(Context context, LayoutInflater inflater, int layoutId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        View rootView = inflater.inflate(layoutId, null);
        View badgeView = findViewByName(rootView, resources, "mc_nativeAd_complianceBadgeIV", packageName);

        if (findViewByName(rootView, resources, "mc_nativeAd_complianceTV", packageName) == null) {
            return false;
        }
        if (badgeView == null) {
            return false;
        }
        return true;
    }

    /**
     * Uses the title, compliance and root views set by bindViews without null checks, while the
     * description, icon and banner views are optional.
     */
    public final void bindAd(NativeAdItem nativeAd, View.OnClickListener listener) {
        this.nativeAdData = nativeAd;
        this.titleView.setText(this.nativeAdData.getTitle());
        if (this.descriptionView != null) {
            this.descriptionView.setText(this.nativeAdData.getDescription());
        }
        this.complianceView.setText(this.nativeAdData.getCallback().getCompliance().getLabel());
        // Earlier loads are cancelled with interruption and the list is cleared before new loads
        // start, so a slow load for a previous ad cannot overwrite this ad's images.
        if (this.pendingTasks != null) {
            for (AsyncTask task : (ArrayList<AsyncTask>) this.pendingTasks) {
                task.cancel(true);
            }
            this.pendingTasks.clear();
        }
        if (this.iconView != null) {
            loadImageIntoView(this.nativeAdData.getImageUrl(), this.iconView, this.nativeAdData.getCallback().getIconPlaceholder());
        }
        if (this.bannerView != null) {
            loadImageIntoView(this.nativeAdData.getCoverImageUrl(), this.bannerView, this.nativeAdData.getCallback().getBannerPlaceholder());
        }
        this.rootView.setOnClickListener(listener);
    }

    /**
     * Caches one layout's views by id name and resets the pending load list; call it once per
     * layout, before any bindAd.
     */
    public final void bindViews(View view) {
        this.rootView = view;
        Context context = view.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        this.pendingTasks = new ArrayList();
        this.iconView = (ImageView) findViewByName(view, resources, "mc_nativeAd_iconIV", packageName);
        this.titleView = (TextView) findViewByName(view, resources, "mc_nativeAd_mainTV", packageName);
        this.descriptionView = (TextView) findViewByName(view, resources, "mc_nativeAd_descriptionTV", packageName);
        this.bannerView = (ImageView) findViewByName(view, resources, "mc_nativeAd_bannerIV", packageName);
        // A banner slot while banner support is off only triggers a level-4 warning, and binding
        // still goes ahead.
        if (this.bannerView != null && !AdsCallbacks.getInstance().isBannerSupportEnabled()) {
            Logger.log("You should enable banners by calling MobileCore.setNativeAdsBannerSupport(true).", 4);
        }
        this.complianceView = (TextView) findViewByName(view, resources, "mc_nativeAd_complianceTV", packageName);
        this.complianceBadgeView = (ImageView) findViewByName(view, resources, "mc_nativeAd_complianceBadgeIV", packageName);
        // Fall back to the views generated by applyCompliance
        if (this.complianceView == null) {
            this.complianceView = (TextView) view.findViewById(complianceViewId);
        }
        if (this.complianceBadgeView == null) {
            this.complianceBadgeView = (ImageView) view.findViewById(complianceBadgeId);
        }
    }
}
