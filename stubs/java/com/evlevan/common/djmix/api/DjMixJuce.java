/*
 * Stand-in for the native engine's UI and system helpers (the JUCE framework). Messages are
 * shown as toasts; the warnings about the streaming services, which are not rebuilt here, show
 * nothing.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;
import android.widget.Toast;

public class DjMixJuce {

    private final Context context;

    public DjMixJuce(Context context) {
        this.context = context;
    }

    public void showMessage(String title, String message) {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }

    public void showNetworkDataUsageWarningIfNeeded() {
    }

    public void showRdioWarningIfNeeded() {
    }
}
