/*
 * Reports whether the Android DRM framework handles a path and whether its rights allow use. Each
 * check opens a DrmManagerClient and releases it in finally.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

/**
 * Checks of DRM-protected files through the Android DRM framework.
 */
public class DRMUtils {

    /** When false, no file is taken for a DRM file */
    public static boolean sShouldUseDRMUtils = true;

    public static boolean isDRM(Context context, String path) {
        // With the switch off or a null path, every file counts as unprotected, so isRightValid
        // then returns true.
        if (!sShouldUseDRMUtils || path == null)
            return false;
        DrmManagerClient client = new DrmManagerClient(context);
        try {
            // The null MIME type leaves the decision to the path alone. A RuntimeException from
            // the framework counts as not protected.
            return client.canHandle(path, null);
        } catch (RuntimeException e) {
            return false;
        } finally {
            client.release();
        }
    }

    /** True for a file that is not protected, or whose rights are valid */
    public static boolean isRightValid(Context context, String path) {
        if (!isDRM(context, path))
            return true;
        DrmManagerClient client = new DrmManagerClient(context);
        try {
            // Any other status, for example expired or not yet valid, gives false.
            return client.checkRightsStatus(path) == DrmStore.RightsStatus.RIGHTS_VALID;
        } finally {
            client.release();
        }
    }
}
