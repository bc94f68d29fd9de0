/*
 * Caches one effect row's text and logo views for FxArrayAdapter's getView.
 */
package com.evlevan.crossdj;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    final FxView.FxArrayAdapter adapter;
    TextView textView;
    ImageView logoView;
    ViewHolder(FxView.FxArrayAdapter adapter) {
        this.adapter = adapter;
    }
}
