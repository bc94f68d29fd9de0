package com.evlevan.crossdj;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjfree.R;

import java.util.concurrent.CountDownLatch;

/**
 * Analyses (BPM, key) the tracks of the query passed as extra "analysis_info_key"
 * (LocalQueryMediaInfo, whose columns are the track id, _data, title and duration), one after
 * the other, and stores what the analyser finds in the collection. Leaving the screen stops it.
 */
public class AnalysisActivity extends ActionBarActivity {

    private TextView mAnalysisText;
    private ProgressBar mProgressBar;
    private AnalysisTask mAnalysisTask;
    /** Released by the analyser at the end of a track's analysis */
    private volatile CountDownLatch mAnalysisEnd;
    private volatile int mAnalysisResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analysis_activity);
        setTitle(R.string.track_analysis);
        mAnalysisText = (TextView) findViewById(R.id.analysis_text);
        mProgressBar = (ProgressBar) findViewById(R.id.analysis_progress);
        LocalQueryMediaInfo query = getIntent().getParcelableExtra("analysis_info_key");
        if (query != null && MixSession.getDjMixInstance() != null) {
            mAnalysisTask = new AnalysisTask();
            mAnalysisTask.execute(query);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAnalysisTask != null && mAnalysisTask.cancel(true))
            MixSession.getDjMixInstance().analyser().cancelAnalysis(IMixAnalyser.ANALYSIS_FOR_COLLECTION);
    }

    /** The analyser's end of analysis; results count when ok is at least 1 */
    public void analysisDone(int ok) {
        CountDownLatch analysisEnd = mAnalysisEnd;
        if (analysisEnd != null) {
            mAnalysisResult = ok;
            analysisEnd.countDown();
        }
    }

    private class AnalysisTask extends AsyncTask<LocalQueryMediaInfo, Object, Integer> {

        @Override
        protected Integer doInBackground(LocalQueryMediaInfo... queries) {
            LocalQueryMediaInfo query = queries[0];
            Cursor c = getContentResolver().query(query.contentMediaUri, query.columnNames,
                    query.selectionAndFilterStr, query.selectionAndFilterArgs, query.sortOrder);
            if (c == null)
                return 0;
            IMixAnalyser analyser = MixSession.getDjMixInstance().analyser();
            analyser.setAnalysisFlags(IMixAnalyser.ANALYSIS_FOR_COLLECTION, IMixAnalyser.analyseBeatGrid | IMixAnalyser.analyseKey, true);
            analyser.registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", AnalysisActivity.this);
            int analysed = 0;
            try {
                while (!isCancelled() && c.moveToNext()) {
                    // The first column is the track id (track_id, or audio_id for the media store)
                    String trackId = c.getString(0);
                    publishProgress(c.getString(c.getColumnIndexOrThrow("title")), c.getPosition() + 1, c.getCount());
                    mAnalysisEnd = new CountDownLatch(1);
                    analyser.analyseTrack(c.getString(c.getColumnIndexOrThrow("_data")), trackId);
                    mAnalysisEnd.await();
                    if (mAnalysisResult >= 1) {
                        ContentValues values = new ContentValues();
                        final float bpm = analyser.getAnalysedBpm();
                        final String key = analyser.getAnalysedKey();
                        // A BPM of 0 is no result; a key is saved only when not empty
                        if (bpm != 0)
                            values.put("bpm", bpm);
                        if (!TextUtils.isEmpty(key))
                            values.put("harmonic_key", KeyUtils.getIndexFromKey(key));
                        if (values.size() > 0)
                            getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", new String[]{trackId});
                        analysed++;
                    }
                }
            } catch (InterruptedException e) {
                // the screen was left
            } finally {
                c.close();
                analyser.unRegisterListener(AnalysisActivity.this);
            }
            return analysed;
        }

        @Override
        protected void onProgressUpdate(Object... track) {
            mAnalysisText.setText(getString(R.string.analysing_track, track));
            mProgressBar.setMax((Integer) track[2]);
            mProgressBar.setProgress((Integer) track[1] - 1);
        }

        @Override
        protected void onPostExecute(Integer analysed) {
            mAnalysisText.setText(getResources().getQuantityString(R.plurals.tracks_analysed, analysed, analysed));
            mProgressBar.setProgress(mProgressBar.getMax());
        }
    }
}
