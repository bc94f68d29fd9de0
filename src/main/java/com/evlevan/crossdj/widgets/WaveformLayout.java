/*
 * Shows or hides the beat-grid editor and its info label together, and writes the grid's BPM into
 * the label.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlevan.crossdj.EditBeatGridView;
import com.evlevan.crossdjfree.R;

import java.util.Locale;

/**
 * The deck's waveform zone; in beat-grid edition it shows the beat-grid editor and the grid's
 * BPM and downbeat.
 */
public class WaveformLayout extends FrameLayout {

    public WaveformLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void manageBeatgridEdition(boolean enable, float bpm, double downBeat) {
        // Both views are looked up by id on each call. If either is missing from this layout's
        // tree, the lookup gives null and the next call throws.
        EditBeatGridView editView = (EditBeatGridView) findViewById(R.id.editBeatgridView);
        editView.setVisibility(enable ? View.VISIBLE : View.GONE);
        TextView gridInfo = (TextView) findViewById(R.id.beatgrid_info);
        gridInfo.setVisibility(enable ? View.VISIBLE : View.GONE);
        // Locale.ENGLISH keeps a dot as the decimal separator, so 127.96 shows as 128.0 BPM.
        gridInfo.setText(String.format(Locale.ENGLISH, "%.1f BPM", bpm));
    }
}
