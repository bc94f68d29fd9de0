/*
 * Drives the collection screen's SoundCloud page over a catalogue folder that setup writes under
 * the app's files folder: an account file, an explore folder with one described WAV, a Deep
 * sub-folder of 101 short WAVs, and an empty tracks folder. The page is reached through item 2 of
 * the navigation drawer. Tests then go through its welcome, login and logged fragments, paged
 * lists, search, picking a track for a deck, and rows reused while BPM lookups wait. The static
 * helpers write, account, submitLoginPage and text are also used by ShareTest.
 */
package com.evlevan.crossdj;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.fragments.concrete.*;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdjfree.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.*;

import static com.evlevan.common.djmix.MixSessionTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SoundCloud in the collection, over a catalogue the test writes */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;

    /** Writes the file of the service's catalogue folder */
    public static File write(Context context, DjMixRemoteMedia.RemoteServices remote, String name, String text) throws Exception {
        // Lays files out as files/RemoteCatalogue/<folderName>/<name>. The name may hold
        // sub-folders, which mkdirs creates, and an existing file is overwritten.
        File file = new File(context.getFilesDir(), "RemoteCatalogue/" + remote.folderName + "/" + name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    public static void account(Context context, DjMixRemoteMedia.RemoteServices remote) throws Exception {
        // Key=value lines read as a properties file; the logged views show UserName and
        // followers_count, which the first test checks as 12.
        write(context, remote, "user.properties", "UserName=Ann DJ\nUserImageUrl=file:///a.png\nfollowers_count=12\ntrack_count=3\npublic_favorites_count=4");
    }

    /** Sends the shown login page's form: its redirect URI with its token */
    public static void submitLoginPage(WebView page) throws Exception {
        // The login page is loaded from a file URL, so its HTML is read back from that file's
        // path.
        String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath()).toPath()));
        // Group 1 is the first form action. The greedy .* runs across lines under DOTALL, so group
        // 2 is the value of the last input named code.
        Matcher form = Pattern.compile("action=\"(.*?)\".*name=\"code\" value=\"(.*?)\"", Pattern.DOTALL).matcher(html);
        assertTrue(form.find());
        // Builds the GET submit URL, action?code=value, and requires the page's client to take
        // over that URL (return true) rather than let the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.group(1) + "?code=" + form.group(2)));
    }

    public static String text(View view, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is absent.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Before
    public void catalogue() throws Exception {
        service = AppDriver.startService();
        account(context, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
        // write returns the details file; its parent is the explore folder the WAVs go into.
        File folder = write(context, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, "explore/solo.wav.properties", "title=Solo\nartist=Bob").getParentFile();
        // writeWav writes t.wav and the rename moves it away, so the same name can be written
        // again in the loop; the rename's result is not checked.
        MixSessionTest.writeWav(context, "t.wav", 1000).renameTo(new File(folder, "solo.wav"));
        new File(folder, "Deep").mkdir();
        // tracks sits beside explore, so the account's root holds exactly the two entries the
        // first test waits for.
        new File(folder, "../tracks").mkdir();
        // i runs from 0 to 100 inclusive: 101 files with three-digit names such as deep000,
        // deep007 and deep100, one more than the first page of 100 the tests see. The 100 passed
        // to writeWav is the duration the deck reports later.
        for (int i = 0; i <= 100; i++)
            MixSessionTest.writeWav(context, "t.wav", 100).renameTo(new File(folder, String.format("Deep/deep%03d.wav", i)));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static Fragment shown(CollectionActivity activity) {
        // Idles the main looper so pending fragment transactions are committed before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(CollectionActivity activity) {
        return ((RecyclerViewFragment) shown(activity)).getRecyclerView();
    }

    /** The list once it holds that many items */
    private static RemoteMediaAdapter items(CollectionActivity activity, int count) throws Exception {
        // The type check comes first, so list() never casts another kind of fragment.
        // getTotalRemoteMediaDesc counts remote entries only: after items(activity, 100), the Deep
        // list's item count is 101, the 100 entries plus the footer row that asks for the next
        // page.
        waitFor(() -> shown(activity) instanceof RecyclerViewFragment && list(activity).getAdapter() != null
                && ((RemoteMediaAdapter) list(activity).getAdapter()).getTotalRemoteMediaDesc() == count);
        return (RemoteMediaAdapter) list(activity).getAdapter();
    }

    private static CollectionActivity soundCloud(Intent intent) {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // Drawer item 2 opens the SoundCloud page; the activity keeps the caller's extras, either
        // the deck's request or a bare PlayerIdx.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(2);
        return activity;
    }

    @Test
    public void welcomeThenLoginToTheAccountThenLogout() throws Exception {
        CollectionActivity activity = soundCloud(new Intent().putExtra("PlayerIdx", 0));
        // The account file alone does not log in: the page opens on the welcome fragment.
        assertTrue(shown(activity) instanceof SoundCloudWelcomeFragment);
        shown(activity).getView().findViewById(R.id.welcomeLogin).performClick();

        // The login fragment's view is the WebView itself.
        submitLoginPage((WebView) shown(activity).getView());
        waitFor(() -> shown(activity) instanceof SoundCloudLoggedFragment);
        View account = shown(activity).getView();
        waitFor(() -> text(account, R.id.loggedName).equals("Ann DJ"));
        assertEquals("12", text(account, R.id.loggedFollowers));
        // The account's root: its explore and tracks folders
        assertEquals("explore", items(activity, 2).getRemoteMediaAtAdapterPosition(0).getName());

        // Logout leads to the login fragment, not back to welcome, and clears the stored auth
        // info.
        shadowOf(activity).clickMenuItem(R.id.cloud_logout);
        assertTrue(shown(activity) instanceof SoundCloudLoginFragment);
        assertFalse(MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD));
    }

    @Test
    public void exploreASubFolderSearchTwoPagesThenPickATrackForDeckB() throws Exception {
        CrossDJActivity main = AppDriver.launch().get();
        // The deck fragment tagged deck1 is deck B, index 1 in the session calls below.
        View deckB = main.getSupportFragmentManager().findFragmentByTag("deck1").getView();
        deckB.findViewById(R.id.collectionBtn).performClick();
        // The deck opens the collection for a result; its intent is used to build
        // CollectionActivity, so the picked track goes back to that deck.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CollectionActivity activity = soundCloud(request.intent);
        shown(activity).getView().findViewById(R.id.welcomeExplore).performClick();
        // Explore lists the Deep folder at position 0 and the described WAV, shown by its title,
        // at 1.
        assertEquals("Solo", items(activity, 2).getRemoteMediaAtAdapterPosition(1).getName());

        // Opening Deep loads a first page of 100 of its 101 files.
        list(activity).getChildAt(0).performClick();
        assertEquals(101, items(activity, 100).getItemCount());
        // A search from the sub-folder, whose first page was full; the footer asks for the next
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("deep", true);
        // The search's first page is shown once its load is done, then the footer asks for the next
        waitFor(() -> !shown(activity).getLoaderManager().hasRunningLoaders());
        // The search matches all 101 files, and again 100 come first. Scrolling to position 100
        // binds the footer, whose next-page load brings deep100 to that position.
        items(activity, 100);
        list(activity).scrollToPosition(100);
        assertEquals("deep100", items(activity, 101).getRemoteMediaAtAdapterPosition(100).getName());

        // The title read from the first row shown is what the deck must show once loaded.
        View row = list(activity).getChildAt(0);
        String title = text(row, R.id.songTitleTextView);
        row.performClick();
        waitFor(activity::isFinishing);
        // The test itself hands the finished activity's result code and intent to the main screen,
        // under the request's own intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        MixSession session = MixSession.getDjMixInstance();
        // Deck index 1 must show the title and have finished its analysis.
        waitFor(() -> text(deckB, R.id.songTitle).equals(title) && session.mediaLoader().isAnalysisDone(1));
        assertEquals(3, session.mediaLoader().getMedia(1).sourceType);
        // 100 is the length the Deep files were written with.
        assertEquals(100, session.player().getTrackDuration(1));
        // A picked remote track gets a cloud collection row whose track_code_id joins the service
        // folder, the path and the file name with dashes after remote-track---. For deep000 it is
        // remote-track---SoundCloud-explore-Deep-deep000.wav; exactly one row is expected.
        Cursor cloud = context.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, null,
                "track_code_id = ?", new String[]{"remote-track---SoundCloud-explore-Deep-" + title + ".wav"}, null);
        assertEquals(1, cloud.getCount());
        cloud.close();
    }

    @Test
    public void aRowReusedBeforeItsBpmLookupEndsShowsNoBpmOfItsFormerTrack() throws Exception {
        // The stored BPM of 123 for deep000 gives that track's lookup a value to show.
        ContentValues stored = new ContentValues();
        stored.put("track_code_id", "remote-track---SoundCloud-explore-Deep-deep000.wav");
        stored.put("bpm", "123");
        context.getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, stored);
        CollectionActivity activity = soundCloud(new Intent().putExtra("PlayerIdx", 0));
        shown(activity).getView().findViewById(R.id.welcomeExplore).performClick();
        items(activity, 2);
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Background tasks are collected instead of run, so every row's BPM lookup waits until the
        // test runs it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        list(activity).getChildAt(0).performClick();
        items(activity, 100);
        assertEquals("deep000", text(list(activity).getChildAt(0), R.id.songTitleTextView));
        // A screen further, the rows are reused for other tracks while the lookups still wait
        list(activity).scrollBy(0, list(activity).getHeight());
        // Idling binds the reused rows to tracks further down the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The held lookups now finish, deep000's included, after its row has been bound to another
        // track.
        lookups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Every visible row must show an empty BPM, so no late result lands in a row bound to
        // another track.
        for (int i = 0; i < list(activity).getChildCount(); i++)
            assertEquals("", text(list(activity).getChildAt(i), R.id.songBpmTextView));
    }
}
