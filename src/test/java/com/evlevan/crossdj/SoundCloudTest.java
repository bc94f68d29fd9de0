package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLibraryFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLoggedFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SoundCloud in the collection, over a catalogue the test writes (see catalogue) */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;

    /** The service's folder of the catalogue, with the account's properties */
    public static File account(Context context, DjMixRemoteMedia.RemoteServices remote) throws Exception {
        File folder = new File(context.getFilesDir(), "RemoteCatalogue/" + remote.folderName);
        folder.mkdirs();
        FileWriter user = new FileWriter(new File(folder, "user.properties"));
        user.write("UserName=Ann DJ\nUserImageUrl=file:///avatar.png\nfollowers_count=12\ntrack_count=3\npublic_favorites_count=4\n");
        user.close();
        return folder;
    }

    /** Follows the shown login page's form: its redirect URI with its token, as the page sends it */
    public static String submitLoginPage(WebView page) throws Exception {
        String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath()).toPath()));
        Matcher form = Pattern.compile("action=\"(.*?)\".*name=\"code\" value=\"(.*?)\"", Pattern.DOTALL).matcher(html);
        assertTrue(form.find());
        String redirect = form.group(1) + "?code=" + form.group(2);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        return redirect;
    }

    @Before
    public void catalogue() throws Exception {
        service = AppDriver.startService();
        File soundCloud = account(context, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
        new File(soundCloud, "explore/Deep").mkdirs();
        new File(soundCloud, "tracks").mkdirs();
        for (int i = 0; i <= 100; i++)
            MixSessionTest.writeWav(context, "t.wav", 100).renameTo(new File(soundCloud, String.format("explore/Deep/deep%03d.wav", i)));
        MixSessionTest.writeWav(context, "t.wav", 1000).renameTo(new File(soundCloud, "explore/solo.wav"));
        FileWriter properties = new FileWriter(new File(soundCloud, "explore/solo.wav.properties"));
        properties.write("title=Solo\nartist=Bob\n");
        properties.close();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static Fragment shown(CollectionActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RemoteMediaAdapter rows(CollectionActivity activity, int count) throws Exception {
        MixSessionTest.waitFor(() -> shown(activity) instanceof RecyclerViewFragment
                && ((RecyclerViewFragment) shown(activity)).getRecyclerViewAdapter() != null
                && ((RemoteMediaAdapter) ((RecyclerViewFragment) shown(activity)).getRecyclerViewAdapter()).getTotalRemoteMediaDesc() == count);
        return (RemoteMediaAdapter) ((RecyclerViewFragment) shown(activity)).getRecyclerViewAdapter();
    }

    private static CollectionActivity soundCloud(Intent intent) {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(2);
        return activity;
    }

    @Test
    public void welcomeThenLoginToTheAccountThenLogout() throws Exception {
        CollectionActivity activity = soundCloud(new Intent().putExtra("PlayerIdx", 0));
        assertTrue(shown(activity) instanceof SoundCloudWelcomeFragment);
        shown(activity).getView().findViewById(R.id.welcomeLogin).performClick();

        String redirect = submitLoginPage((WebView) shown(activity).getView());
        assertTrue(redirect.startsWith("crossdj://collection/soundcloud?code="));
        MixSessionTest.waitFor(() -> shown(activity) instanceof SoundCloudLoggedFragment);
        View account = shown(activity).getView();
        MixSessionTest.waitFor(() -> ((TextView) account.findViewById(R.id.loggedName)).getText().toString().equals("Ann DJ"));
        assertEquals("12", ((TextView) account.findViewById(R.id.loggedFollowers)).getText().toString());
        assertEquals("3", ((TextView) account.findViewById(R.id.loggedStreams)).getText().toString());
        // The account's root: its explore and tracks folders
        assertEquals("explore", rows(activity, 2).getRemoteMediaAtAdapterPosition(0).getName());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.cloud_login).isVisible());
        shadowOf(activity).clickMenuItem(R.id.cloud_logout);
        assertTrue(shown(activity) instanceof SoundCloudLoginFragment);
        assertFalse(MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD));
    }

    @Test
    public void exploreASubFolderSearchTwoPagesThenPickATrackForDeckB() throws Exception {
        CrossDJActivity main = AppDriver.launch().get();
        View deckB = main.getSupportFragmentManager().findFragmentByTag("deck1").getView();
        deckB.findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CollectionActivity activity = soundCloud(request.intent);
        shown(activity).getView().findViewById(R.id.welcomeExplore).performClick();
        assertEquals("Solo", rows(activity, 2).getRemoteMediaAtAdapterPosition(1).getName());

        ((RecyclerViewFragment) shown(activity)).getRecyclerView().getChildAt(0).performClick();
        RemoteMediaAdapter deep = rows(activity, 100);
        assertEquals(101, deep.getItemCount());
        assertEquals("Deep", activity.getSupportActionBar().getTitle());

        // A search from the sub-folder, whose first page was full
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("deep", true);
        rows(activity, 100);
        // The footer row asks for the next page
        ((RecyclerViewFragment) shown(activity)).getRecyclerView().scrollToPosition(100);
        RemoteMediaAdapter found = rows(activity, 101);
        assertEquals("deep100", found.getRemoteMediaAtAdapterPosition(100).getName());

        View row = ((RecyclerViewFragment) shown(activity)).getRecyclerView().getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.songTitleTextView)).getText().toString();
        row.performClick();
        MixSessionTest.waitFor(activity::isFinishing);
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        TextView deckTitle = (TextView) deckB.findViewById(R.id.songTitle);
        MixSessionTest.waitFor(() -> deckTitle.getText().toString().equals(title)
                && MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(1));
        assertEquals(3, MixSession.getDjMixInstance().mediaLoader().getMedia(1).sourceType);
        assertEquals(100, MixSession.getDjMixInstance().player().getTrackDuration(1));
        android.database.Cursor cloud = context.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI,
                new String[]{"title"}, "track_code_id = ?", new String[]{"remote-track---SoundCloud-explore-Deep-" + title + ".wav"}, null);
        assertEquals(1, cloud.getCount());
        cloud.close();
    }
}
