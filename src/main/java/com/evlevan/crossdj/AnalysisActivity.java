package com.evlevan.crossdj;

import android.support.v7.app.ActionBarActivity;

/**
 * Analyses (BPM, key) the tracks of the query passed as extra "analysis_info_key"
 * (LocalQueryMediaInfo). The issue "Folders, history, my mixes" completes it.
 */
public class AnalysisActivity extends ActionBarActivity {
}
