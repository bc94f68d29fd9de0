/*
 * Hosts the screen where a track is picked for one deck. A navigation drawer swaps fragments in
 * the container, and commands from the native mix engine are forwarded to whichever fragment is
 * showing. A chosen local, remote or plain-file track is sent back to the caller through setResult
 * and finish. The result usually carries the container fragment's saved state, so onCreate can
 * restore the same view the next time the screen is opened. Static fields hold the ids of each
 * deck's loaded track and of every track sent so far, and these are shared by all instances.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.fragments.concrete.CollectionNavigationFragment;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLoggedFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdjfree.R;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implements the mode listener so it can drop and re-add its native command listeners around
 * engine mode changes, and the drawer callback so it can map drawer rows to fragments.
 */
public class CollectionActivity extends ActionBarActivity implements
        MixSession.ModeListener, CollectionNavigationFragment.NavigationDrawerCallbacks {
    /**
     * Deck this screen loads into: 0 is deck A, 1 is deck B, and -1 means no deck, in which case
     * onMediaSelected does nothing. It is set from the "PlayerIdx" extra and changed by
     * loadInDeck.
     */
    private int playerIdx = -1;


    public final static int PAGE_NUMBER = 9;
    private static final String pageIndexSettings = "page_index";
    public static final String MEDIA_INFO_KEY = "mediaInfoKey";
    public static final String POSITION_KEY = "cursorPosition";
    public static final String FRAGMENT_STATE_KEY = "fragmentState";
    public static final String FRAGMENT_CLASS_KEY = "fragmentClassName";
    public static final String LOADER_INFO_KEY = "loader_info_key";
    public static final String LIMITED_TRACKS_KEY = "limited_tracks";
    public static final String PLAYLIST_LIMITED_TRACKS = "Selected Tracks";
    public static final int REMOTEMEDIA_AUTH_CODE = 1;
    /**
     * The three track-id strings below are static, so every instance of this activity reads and
     * writes the same values.
     */
    public static String trackAutomixPlayingStr = null;
    public static String trackLoadedPlayerAStr = null;
    public static String trackLoadedPlayerBStr = null;
    /**
     * A LinkedHashSet keeps ids in the order they were first added and ignores repeats, so loading
     * the same track twice leaves the size unchanged.
     */
    public static final Set<String> trackPlayed = new LinkedHashSet<String>();
    private SharedPreferences sharedPrefs;

    public static boolean tracksLocked = false;
    /**
     * Counts results sent from onMediaSelected and loadTrackFromRemoteMedia; loadTrackWithNoDb
     * does not increment it.
     */
    public static int numTracksLoaded = 0;

    public static final String SUBTITLE_KEY = "subtitleName";
    public static final String TITLE_KEY = "titleName";

    private static final boolean useFfmpeg = false;

    /**
     * CoverManager gets each touch first; when it consumes the event, normal view dispatch is
     * skipped entirely.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // CrossDJApplication.iabManager gets the first look at every result; only when it declines
        // is the request code checked here.
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == REMOTEMEDIA_AUTH_CODE) {
                Log.d("remote-media", "REMOTEMEDIA_AUTH_CODE");
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.d("cross", "onActivityResult handled by IABUtil.");
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }


    /*
     * Called at the start of the full lifetime
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView, because views
        // inflated afterwards keep the theme that was active when they were created.
        playerIdx = getIntent().getIntExtra("PlayerIdx", -1);
        // Deck 0 and deck 1 each get their own theme style; any other value, including the default
        // -1, falls back to the app theme.
        switch (playerIdx) {
            case 0:
                setTheme(ThemeUtils.sPlayerAThemeStyle);
                break;
            case 1:
                setTheme(ThemeUtils.sPlayerBThemeStyle);
                break;
            default:
                setTheme(R.style.CrossDJTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collection_layout);
        mNavigationFragment = (CollectionNavigationFragment)
                getSupportFragmentManager().findFragmentById(
                        R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // State saved by saveFragmentState in a previous result comes back here when the caller
        // passes that result's extras into the next launch.
        Fragment.SavedState fragmentSavedState = intent.getParcelableExtra(FRAGMENT_STATE_KEY);
        // Both extras are removed once read, so later reads of this intent no longer find them.
        intent.removeExtra(FRAGMENT_STATE_KEY);
        String fragmentClassName = getIntent().getStringExtra(FRAGMENT_CLASS_KEY);
        intent.removeExtra(FRAGMENT_CLASS_KEY);
        // With no saved state from either source, the drawer selects its default item once the
        // activity is created. Otherwise that selection is suppressed so it does not replace the
        // restored fragment.
        if (fragmentSavedState == null && savedInstanceState == null) {
            mNavigationFragment.setCallSelectItemOnActivityCreated(true);
        } else {

            mNavigationFragment.setCallSelectItemOnActivityCreated(false);
            if (fragmentSavedState != null) {
                // Rebuilds the fragment by class name and gives it the saved state before it is
                // attached. markItemOf then highlights the matching drawer row. When only
                // savedInstanceState exists, the fragment manager restores the container on its
                // own.
                Fragment f = Fragment.instantiate(this, fragmentClassName);
                f.setInitialSavedState(fragmentSavedState);
                replaceFragment(f);
                mNavigationFragment.markItemOf(f);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by name from the native collection command registered in registerNativeListeners, so
     * renaming it (or loadInDeck, selectItem, changeTab) breaks that hookup.
     */
    public void browseCollection(int value) {
        final int finalValue = value;
        // The fragment lookup is posted with runOnUiThread, so it runs on the UI thread whatever
        // thread the command arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performNavigation(finalValue);
                }
            }
        });
    }

    /**
     * Change tab in potentially paged fragment (LocalLibraryPagerFragment for
     * example). Takes care of cyclic changes already.
     *
     * @param value Tells whenever a change should be made (-1 = left, 1 = right)
     */
    public void changeTab(int value) {
        final int finalValue = value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Only the pager fragment has tabs; any other fragment ignores tab changes.
                if (currentFragment instanceof LocalLibraryPagerFragment) {
                    LocalLibraryPagerFragment pagerFragment = (LocalLibraryPagerFragment) currentFragment;
                    // pageRight returns false at the last tab, and the pager then wraps to the
                    // first. For example, with 3 tabs, moving right from tab 2 goes to tab 0, and
                    // moving left from tab 0 goes to tab 2 (count - 1). A value of 0 changes
                    // nothing.
                    if (finalValue > 0) {
                        if(!pagerFragment.pageRight())
                            pagerFragment.getViewPager().setCurrentItem(0, true);
                    } else if (finalValue < 0) {
                        if(!pagerFragment.pageLeft())
                            pagerFragment.getViewPager().setCurrentItem(pagerFragment.getPagerAdapter().getCount() - 1, true);
                    }
                }
            }
        });
    }

    /**
     * Switches the target deck before delegating, so a later onMediaSelected or remote load sends
     * its result for this deck.
     */
    public void loadInDeck(int value) {
        final int finalValue = value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerIdx = finalValue;
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performLoadInDeck(finalValue);
                }
            }
        });
    }

    /**
     * Forwards the engine's enter/back command value to the current fragment, which decides what
     * it means.
     */
    public void selectItem(int value) {
        final int finalValue = value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performSelection(finalValue);
                }
            }
        });
    }

    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }


    /**
     * Registration with MixSession follows the window: it is added when the window is attached and
     * removed when it is detached, so mode callbacks only reach a visible activity.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    /**
     * In the shown code this runs only from modeHasChanged, so native commands reach this activity
     * after the first mode change notification. Each string is a method name on this class that
     * the engine calls with an int.
     */
    private void registerNativeListeners() {
        MixSession.getDjMixInstance().collectionCommand().registerListener(
                DjMixCollectionCommand.ListenableParam.BROWSE, "browseCollection", this);
        MixSession.getDjMixInstance().collectionCommand().registerListener(
                DjMixCollectionCommand.ListenableParam.LOAD_IN_DECK, "loadInDeck", this);
        MixSession.getDjMixInstance().collectionCommand().registerListener(
                DjMixCollectionCommand.ListenableParam.ENTER_BACK, "selectItem", this);

        MixSession.getDjMixInstance().collectionCommand().registerListener(
                DjMixCollectionCommand.ListenableParam.CHANGE_TAB, "changeTab", this);
    }


    /**
     * Saves the current container fragment and its class name into the result. onCreate needs both
     * to rebuild it, and nothing is added when the container is empty.
     */
    private void saveFragmentState(Intent data) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            Fragment.SavedState fragmentState = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
            data.putExtra(FRAGMENT_STATE_KEY, fragmentState);
            data.putExtra(FRAGMENT_CLASS_KEY, currentFragment.getClass().getName());
        }
    }

    /**
     * Path for tracks picked from local lists. It validates the duration, records the id, feeds
     * automix the list's query, and then returns the track to the caller.
     */
    public void onMediaSelected(AbstractSongsFragment<?> currentFragment
            , MediaInfo mediaInfo, LocalQueryMediaInfo localQueryInfo, String automixDescription) {
        if (playerIdx >= 0) {

            // A zero or negative duration only shows an alert; the screen stays open and nothing
            // is recorded.
            if (mediaInfo.durationMs <= 0.0)
                new AlertDialog.Builder(this)
                        .setMessage(R.string.invalid_track_the_duration_is_0)
                        .setPositiveButton(R.string.ok, null).show();

            else if (manageTrackIdControl(String.valueOf(mediaInfo.mvUniqueId))) {
                // When the list came from a content query, automix gets the same query, the row
                // count and the picked row's position, so it can pick following tracks from that
                // list.
                if (localQueryInfo != null) {
                    int position = mediaInfo.tmpQueueIndex;
                    int trackCount;
                    // The file explorer counts file rows (media_file), while other lists count
                    // content rows (media_content), so folder or header rows are left out of the
                    // total.
                    if (currentFragment instanceof FileExplorerFragment)
                        trackCount = currentFragment.getRecyclerViewAdapter().getItemCountFor(R.id.media_file);
                    else
                        trackCount = currentFragment.getRecyclerViewAdapter().getItemCountFor(R.id.media_content);

                    AutomixController automixController = AutomixController.getInstance();
                    automixController.updatePlaylistInfo(localQueryInfo.contentMediaUri,
                            localQueryInfo.selectionAndFilterStr,
                            localQueryInfo.selectionAndFilterArgs,
                            localQueryInfo.sortOrder,
                            trackCount, position, automixDescription);

                    AutomixController.getInstance().updatePlayerIndex(
                            playerIdx);
                } else if (((CrossDJApplication) getApplication()).automixEngine.isAutomixStarted())
                    Toast.makeText(getApplicationContext(),R.string.automix_mode_is_not_compatible_with_this_section,Toast.LENGTH_SHORT).show();


                // The result holds the MediaInfo, the deck index and the fragment state, so
                // reopening this screen returns to the same list.
                Intent data = new Intent();
                data.putExtra(MEDIA_INFO_KEY, mediaInfo);
                data.putExtra("playerIdx", playerIdx);
                saveFragmentState(data);

                setResult(Activity.RESULT_OK, data);
                finish();
                // Runs after finish so it overrides the exit animation. Deck 0 slides one way and
                // deck 1 the other, which matches the side each deck sits on.
                if (playerIdx == 0)
                    overridePendingTransition(R.anim.slide_in_right_no_fade,
                            R.anim.slide_out_left_no_fade);
                else if (playerIdx == 1)
                    overridePendingTransition(R.anim.slide_in_left_no_fade,
                            R.anim.slide_out_right_no_fade);
                numTracksLoaded++;
            }
        }
    }

    /**
     * Path for streamed tracks. Nothing happens when downloadID or trackUniqueId is null, and an
     * active automix blocks the load with a message.
     */
    public void loadTrackFromRemoteMedia( String downloadID, String trackUniqueId, String duration, String trackTitle, String trackArtist, String coverPath, DjMixRemoteMedia.RemoteServices remoteService, Bundle dataToSave) {
        if (downloadID != null) {

            if (trackUniqueId != null) {

                if (((CrossDJApplication) getApplication()).automixEngine.isAutomixStarted()) {
                    Utils.showMessage("Automix", "For the moment, automix is not supported with streaming.\nPlease deactivate Automix to load tracks from Soundcloud.", this);
                } else {
                    String url = MixSession.getInstance().remoteMedia().getUrl(remoteService, downloadID);
                    String httpHeaders = MixSession.getInstance().remoteMedia().getUrlHttpHeaders(remoteService);
                    // Turns each '@', ':', '\' and '/' into '-', so the id can be stored as
                    // track_code_id and used for analysis. For example, "a:b/c@d" becomes
                    // "a-b-c-d".
                    String analysisFormatedId = trackUniqueId.replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");

                    Intent data = new Intent();
                    data.putExtra("trackPath", url);
                    data.putExtra("httpHeaders",httpHeaders);

                    // Marks the track as loaded on this deck before the database step, even if the
                    // insert below later fails.
                    manageTrackLoaded(analysisFormatedId);
                    long referenceId = -1;
                    String titleFromDB = null;
                    // Looks up an earlier row for this track; when there are several matches, only
                    // the first row's _id and title are used.
                    Cursor c = getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{
                            "_id"
                            , "title"
                    }, "track_code_id=?", new String[]{analysisFormatedId}, null);

                    if (c != null) {
                        if (c.moveToFirst()){
                            referenceId = c.getLong(0);
                            titleFromDB = c.getString(1);
                        }
                        c.close();
                    }

                    // Insert the track when unknown, refresh its data when the stored title differs
                    if (referenceId < 0) {
                        referenceId = needToInsertRemoteMediaInDB(analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);
                    }
                    else if (titleFromDB==null || !titleFromDB.equals(trackTitle)){
                        needToUpdateRemoteMediaInDB(referenceId, analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);

                    }

                    // reference_id is the cloud table row id, or -1 when the insert gave no
                    // readable id. tableUri tells the receiver which table that id belongs to.
                    data.putExtra("trackUniqueId", analysisFormatedId);
                    data.putExtra("reference_id", referenceId);
                    data.putExtra("tableUri", CrossMediaStore.CollectionCloud.CONTENT_URI.toString());
                    data.putExtra("duration", duration);
                    data.putExtra("title", trackTitle);
                    data.putExtra("playerIdx", playerIdx);
                    data.putExtra("album", coverPath);
                    data.putExtra("artist", trackArtist);
                    // The fragment state is stored as the Bundle supplied by the caller, and no
                    // class name is added next to it.
                    data.putExtra(FRAGMENT_STATE_KEY, dataToSave);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    numTracksLoaded++;
                }
            }
        }
    }

    /**
     * Rewrites every column except track_code_id on all rows matching that id; referenceCloudId
     * itself is not used in the filter.
     */
    private void needToUpdateRemoteMediaInDB(long referenceCloudId, String newTrackId, String trackName, String artistName, String trackDuration, String coverArtPath, String dataPath){
        ContentValues cv = new ContentValues();
        cv.put("title", trackName);
        cv.put("artist", artistName);
        cv.put("duration", trackDuration);
        cv.put("cover_art", coverArtPath);
        cv.put("_data", dataPath);

        getContentResolver().update(CrossMediaStore.CollectionCloud.CONTENT_URI, cv, "track_code_id=?", new String[]{newTrackId});
    }

    /**
     * Inserts new result from remote media in the local database
     *
     * @param newTrackId  Formatted unique id of the track
     * @param trackName   The name of the track
     * @param artistName  The artist of the track
     * @param trackDuration  Duration of the track
     * @param coverArtPath Path to the cover art
     * @param dataPath Path to the data
     * @return The id inserted in the database, or -1 if it could not be read
     */
    private long needToInsertRemoteMediaInDB(String newTrackId, String trackName, String artistName, String trackDuration, String coverArtPath, String dataPath) {
        // Stays -1 when the provider returns no Uri or the Uri does not end in a number.
        long currRef = -1;

        ContentValues cv = new ContentValues();
        cv.put("title", trackName);
        cv.put("artist", artistName);
        cv.put("duration", trackDuration);
        cv.put("cover_art", coverArtPath);
        cv.put("track_code_id", newTrackId);
        cv.put("_data", dataPath);
        Uri result = getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, cv);

        if (result != null) {
            String potentialRef = result.getLastPathSegment();
            // The row id is read from the returned Uri's last segment; for example, a Uri ending
            // in "/42" yields 42.
            if (potentialRef != null && potentialRef.matches("\\d*"))
                currRef = Long.parseLong(result.getLastPathSegment());
        }
        return currRef;
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    /**
     * Records the id as this deck's loaded track and adds it to the played history, then returns
     * true for every id.
     */
    protected boolean manageTrackIdControl(String trackIdStr) {
        boolean trackValid = true;

        manageTrackLoaded(trackIdStr);
        manageTrackHistory(trackIdStr);

        return trackValid;

    }

    /**
     * Any index other than 0, including -1, writes deck B's slot.
     */
    protected void manageTrackLoaded(String trackIdStr) {
        if (playerIdx == 0) {
            trackLoadedPlayerAStr = trackIdStr;
        } else {
            trackLoadedPlayerBStr = trackIdStr;
        }
    }

    protected void manageTrackHistory(String trackIdStr) {
        trackPlayed.add(trackIdStr);
    }

    /**
     * Loads a file directly, without a database row, and returns its path, a computed id, its
     * duration and its file name as title.
     */
    public void loadTrackWithNoDb(File fileTrack, Bundle dataToSave) {
        long durationMs = DjMixDroidDecoder.getTrackSize(fileTrack
                .getAbsolutePath());
        // The value from DjMixDroidDecoder.getTrackSize is used as the duration in milliseconds;
        // zero or less shows an alert and keeps the screen open.
        if (durationMs <= 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.invalid_track_the_duration_is_0)
                    .setPositiveButton("Ok", null).show();
        } else {
            // Clears this deck's loaded id, since a file without a row has no stored id to track.
            if (playerIdx == 0) {
                trackLoadedPlayerAStr = null;
            } else {
                trackLoadedPlayerBStr = null;
            }

            // CollectionUtils.computeFakeTrackId turns the absolute path into a number, which is
            // then sent as the track's unique id.
            long trackId = CollectionUtils.computeFakeTrackId(fileTrack
                    .getAbsolutePath());
            Intent data = new Intent();
            // The path towards the track
            data.putExtra("trackPath", fileTrack.getAbsolutePath());
            // No real track id is available, a fake one is computed from the path
            data.putExtra("trackUniqueId", String.valueOf(trackId));
            data.putExtra("duration", "" + durationMs);
            // Set the title to track name
            data.putExtra("title", fileTrack.getName());
            data.putExtra(FRAGMENT_STATE_KEY, dataToSave);
            setResult(Activity.RESULT_OK, data);
            finish();

        }
    }


    public void startFragment(Fragment fragment) {
        this.startFragmentWithInfo(fragment, null);
    }

    public void startFragmentWithInfo(Fragment fragment, Bundle infos) {
        if (infos != null) {
            fragment.setArguments(infos);
        }
    }

    public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private CollectionNavigationFragment mNavigationFragment;

    /**
     * The current fragment can handle back itself, for example by going up a level. Only when it
     * returns false, or is not a CrossFragmentInterface, does the screen close.
     */
    private void performBackOperation() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof CrossFragmentInterface) {
            CrossFragmentInterface fi = (CrossFragmentInterface) f;
            //If performBackOperation() returns false, default back behavior is required.
            if (!fi.performBackOperation()) {
                finishWithFragmentState();
            }
        } else {
            finishWithFragmentState();
        }
    }

    /**
     * Closes with RESULT_CANCELED but still sends the fragment state, so the next opening restores
     * the same list even though no track was chosen.
     */
    private void finishWithFragmentState() {
        Intent intent = new Intent();
        saveFragmentState(intent);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        // Sets the same deck-dependent slide as a successful pick, so cancelling and choosing look
        // alike.
        if (playerIdx == 0)
            overridePendingTransition(R.anim.slide_in_right_no_fade,
                    R.anim.slide_out_left_no_fade);
        else if (playerIdx == 1)
            overridePendingTransition(R.anim.slide_in_left_no_fade,
                    R.anim.slide_out_right_no_fade);
    }

    @Override
    public void onBackPressed() {
        performBackOperation();
    }

    @Override
    public void modeWillChange() {
        MixSession.getDjMixInstance().collectionCommand().unRegisterListener(this);
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    /**
     * Songs fragments get the shared change listener before the swap, so they can later replace
     * themselves. The transaction is not put on the back stack, and back is handled by
     * performBackOperation.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();

        if (fragment instanceof AbstractSongsFragment)
            ((AbstractSongsFragment) fragment).setChangeFragmentListener(mChangeFragmentListener);
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Lets a songs fragment replace itself, for example when drilling into a sub-list, with
     * optional saved state for the new fragment.
     */
    AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener
            = new AbstractSongsFragment.ChangeFragmentListener() {

        public void onNeedToChangeFragment(Fragment currentFragment, Fragment newFragment
                , Fragment.SavedState savedStateToRestore) {
            // Passes itself on to the new fragment, so every fragment reached by this chain can
            // still request changes.
            if (newFragment instanceof AbstractSongsFragment)
                ((AbstractSongsFragment) newFragment).setChangeFragmentListener(this);
            if (savedStateToRestore != null)
                newFragment.setInitialSavedState(savedStateToRestore);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container
                    , newFragment).commit();
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> currentFragment) {
            currentFragment.generateTitleAndSubtitle(getSupportActionBar());
        }
    };

    /**
     * On devices matched by mightCrash, the menu key press is consumed here and handled on key up
     * instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    /**
     * On a match, the options menu is opened explicitly, which replaces the platform's default
     * menu-key handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * True only for the menu key on the named brand, and only when the SDK level is at most
     * JELLY_BEAN.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Drawer rows 0 to 4 each swap in a fresh fragment, and row 5 closes the screen in the same
     * way as back. An unknown row returns false, so the drawer knows nothing was handled.
     */
    @Override
    public boolean onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                replaceFragment(new LocalLibraryPagerFragment());
                return true;
            case 1:
                replaceFragment(new FileExplorerFragment());
                return true;
            case 2:
                // Show the logged-in SoundCloud view only when auth info is available
                if (MixSession.getDjMixInstance() != null
                        && MixSession.getDjMixInstance().remoteMedia()
                        .hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD))
                    replaceFragment(new SoundCloudLoggedFragment());
                else
                    replaceFragment(new SoundCloudWelcomeFragment());
                return true;
            case 3:
                replaceFragment(new HistoryFragment());
                return true;
            case 4:
                replaceFragment(new MyMixesFragment());
                return true;
            // The close row keeps the current fragment state in the result, just like a back
            // press.
            case 5:
                finishWithFragmentState();
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps a media store playlist in step with the track history: for each id passed in, a member
     * is appended to the playlist named PLAYLIST_LIMITED_TRACKS.
     */
    public class AddLimitedTrackToPlaylistTask extends AsyncTask<String, Void, Void> {

        ContentResolver cr = null;
        ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cr = getContentResolver();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is used; with no parameters, or no resolver from
            // onPreExecute, nothing is done.
            if (params.length > 0 && cr != null) {

                // retrieve the playlist if it exists; on the first track it is deleted and recreated
                Cursor tempCursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Audio.Playlists.NAME + " = ?",
                        new String[]{PLAYLIST_LIMITED_TRACKS},
                        null);

                // A null cursor means the playlist query failed, so the task stops.
                if (tempCursor == null) return null;

                long playlistId;
                // manageTrackHistory adds each id before it is sent, so a size of 0 or 1 means
                // this is the first track. Any existing playlist is then deleted and a new one is
                // created, which starts the list empty.
                if (trackPlayed.size() <= 1) {
                    // first time in deck;

                    if (tempCursor.moveToFirst()) {
                        cr.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                                , MediaStore.Audio.Playlists.NAME + " = ?", new String[]{PLAYLIST_LIMITED_TRACKS});
                    }

                    // Can return Integer.MIN_VALUE when the insert fails, and the playlistId >= 0
                    // check below then skips adding the member.
                    playlistId = createLimitedTrackPlaylist();

                } else {

                    // not the first time..
                    if (!tempCursor.moveToFirst()) {
                        // if there is no playlist created, create it.
                        playlistId = createLimitedTrackPlaylist();

                    } else {
                        // A missing _id column or a non-positive id ends the task without adding
                        // anything.
                        int playlistIdIdx = tempCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);

                        if (playlistIdIdx < 0)
                            return null;
                        playlistId = tempCursor.getLong(playlistIdIdx);
                        if (playlistId <= 0) {
                            Log.e("CrossDJ Free", "Cannot have Limited Tracks Playlist ID");
                            return null;
                        }

                    }
                }
                tempCursor.close();

                // PLAY_ORDER is the member count before the insert, so orders run 0, 1, 2 and so
                // on. For example, a playlist with 3 members gives the new track order 3.
                if (playlistId >= 0) {

                    Uri playlistLimitedTracksUri = MediaStore.Audio.Playlists
                            .Members.getContentUri("external", playlistId);

                    String trackIdStr = params[0];

                    Cursor numberTracksCursor = cr.query(playlistLimitedTracksUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);

                    if (numberTracksCursor != null) {
                        int numTracks = numberTracksCursor.getCount();
                        numberTracksCursor.close();
                        ContentValues addTrackContent = new ContentValues();
                        addTrackContent.put(MediaStore.Audio.Playlists.Members.AUDIO_ID
                                , trackIdStr);
                        addTrackContent.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER
                                , numTracks);
                        cr.insert(playlistLimitedTracksUri, addTrackContent);
                    }
                }
            }
            return null;
        }

        /**
         * Inserts a playlist row with only its name and reads the new id from the last segment of
         * the returned Uri.
         */
        protected long createLimitedTrackPlaylist() {
            long playlistId = Integer.MIN_VALUE;
            ContentValues playlistContentValues = new ContentValues();
            playlistContentValues.put(MediaStore.Audio.Playlists.NAME
                    , PLAYLIST_LIMITED_TRACKS);
            Uri playlistCreatedUri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                    , playlistContentValues);
            // A null Uri or a segment that is not a number leaves Integer.MIN_VALUE, which callers
            // treat as failure.
            if (playlistCreatedUri != null) {
                try {
                    playlistId = Long.parseLong(playlistCreatedUri.getLastPathSegment());
                } catch (NumberFormatException nfe) {
                }
            }
            return playlistId;
        }


    }

}
