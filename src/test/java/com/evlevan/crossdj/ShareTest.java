/*
 * Drives the share screen for one recorded mix. Setup starts the music service, writes account
 * files for SoundCloud and Mixcloud, writes mix1.wav and its My mixes row, and packs the row id,
 * title, comment and path into the bundle that every ShareActivity is built with. Each test opens
 * the service's login fragment, plays the login page and the redirect back, then works the logged
 * form. A publish is checked by what lands in that service's uploads folder under the files
 * folder: the WAV, its details file and the cover that file points at.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdjfree.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Properties;

import static com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices.*;
import static com.evlevan.crossdj.SoundCloudTest.text;
import static com.evlevan.common.djmix.MixSessionTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A recorded mix (a WAV and its My mixes row) shared to the catalogue's services */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private ServiceController<MusicService> service;
    /**
     * Filled before each test and passed as the mix_infos extra. Both activities of the first test
     * get this same bundle, so mix_id stays the id of the row inserted in setup.
     */
    private final Bundle mixInfos = new Bundle();

    @Before
    public void recordedMix() throws Exception {
        service = AppDriver.startService();
        SoundCloudTest.account(context, SOUNDCLOUD);
        SoundCloudTest.account(context, MIXCLOUD);
        // The file name matters: published() looks for uploads/mix1.wav and mix1.wav.properties.
        File mix = MixSessionTest.writeWav(context, "mix1.wav", 1000);
        // insert() returns the new row's Uri and parseId takes its trailing id; the same id later
        // becomes the record_id of a History session.
        mixInfos.putLong("mix_id", ContentUris.parseId(insert(CrossMediaStore.MyMixes.CONTENT_URI, "title", "Friday mix", "_data", mix)));
        mixInfos.putString("mix_title", "Friday mix");
        mixInfos.putString("mix_comment", "Live");
        mixInfos.putString("mix_path", mix.getPath());
    }

    /**
     * Takes alternating column names and values and stores every value as its toString(), so a
     * long becomes digits and a File becomes its path. An odd number of arguments throws on
     * values[i + 1]. For example, insert(uri, "title", "x", "track_number", 1) fills two text
     * columns.
     */
    private Uri insert(Uri table, Object... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i += 2)
            row.put((String) values[i], values[i + 1].toString());
        // Callers either parse the returned Uri for its id or extend it with a path segment, as
        // with a History row's tracks.
        return resolver.insert(table, row);
    }

    @After
    public void stopService() {
        // Destroyed after every test so the next test's setup starts a fresh service.
        service.destroy();
    }

    private ActivityController<ShareActivity> share() {
        // setup() takes the activity through create, start and resume; each call builds a new
        // activity over the same bundle.
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("mix_infos", mixInfos)).setup();
    }

    /**
     * Idles the main looper first so pending fragment transactions are committed. Returns null
     * when no fragment has the tag or it has no view yet; tags are the service's enum name
     * followed by ::login or ::logged.
     */
    private static View shown(ActivityController<ShareActivity> share, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = share.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getView() : null;
    }

    /** Logs in on the login page, whose redirect the manifest routes back to ShareActivity; the form */
    private View login(ActivityController<ShareActivity> share, DjMixRemoteMedia.RemoteServices remote) throws Exception {
        SoundCloudTest.submitLoginPage((WebView) shown(share, remote + "::login"));
        // The page's form sends the browser to a redirect URI and the activity starts that intent.
        // The manifest must resolve it to ShareActivity before the test hands it back through
        // newIntent, as a real redirect would.
        Intent redirect = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), context.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        share.newIntent(redirect);
        waitFor(() -> shown(share, remote + "::logged") != null);
        View form = shown(share, remote + "::logged");
        // The form is returned only once the user name from user.properties is on it, so the
        // account has loaded.
        waitFor(() -> text(form, R.id.loggedName).equals("Ann DJ"));
        return form;
    }

    /** The published mix's details, with its cover */
    private Properties published(DjMixRemoteMedia.RemoteServices remote) throws Exception {
        // The upload goes to files/RemoteCatalogue/<folderName>/uploads, named after the mix's
        // file. The details may appear after the share activity has finished, hence the wait.
        File details = new File(context.getFilesDir(), "RemoteCatalogue/" + remote.folderName + "/uploads/mix1.wav.properties");
        waitFor(details::exists);
        Properties properties = new Properties();
        properties.load(new FileInputStream(details));
        assertTrue(new File(details.getParent(), "mix1.wav").isFile());
        // artworkUrl is a Uri whose path must be an existing file, whether the default cover or a
        // taken photo.
        assertTrue(new File(Uri.parse(properties.getProperty("artworkUrl")).getPath()).isFile());
        return properties;
    }

    @Test
    public void publishedOnMixcloudWithTheDefaultCoverThenPrivatelyOnSoundCloudWithAPhotoAndTrackList() throws Exception {
        ActivityController<ShareActivity> share = share();
        View form = login(share, MIXCLOUD);
        ((TextView) form.findViewById(R.id.mixTags)).setText("house,live");
        form.findViewById(R.id.confirmPublishButton).performClick();
        // Confirming finishes the activity at once; the upload is checked afterwards through the
        // files it leaves.
        assertTrue(share.get().isFinishing());
        Properties mixcloud = published(MIXCLOUD);
        // Title comes from mix_title, description from mix_comment and tags from the field;
        // joining them gives one failure message for all three.
        assertEquals("[Friday mix, Live, house,live]", "[" + mixcloud.getProperty("title") + ", "
                + mixcloud.getProperty("description") + ", " + mixcloud.getProperty("tags") + "]");
        waitFor(() -> "Friday mix is published".equals(ShadowToast.getTextOfLatestToast()));

        // The mix's session played one SoundCloud track
        Uri track = insert(CrossMediaStore.CollectionCloud.CONTENT_URI, "title", "Solo", "artist", "Bob");
        // A History row whose record_id is the mix's id, with one track row pointing by ref_id and
        // ref_table at the cloud collection row, gives the mix a one-entry track list.
        Uri session = insert(CrossMediaStore.History.CONTENT_URI, "record_id", mixInfos.getLong("mix_id"));
        insert(Uri.withAppendedPath(session, "tracks"), "ref_id", ContentUris.parseId(track), "ref_table", "collectionCloud", "track_number", 1);

        share = share();
        // The following login expects this first entry of the upload services list to be
        // SoundCloud's.
        shadowOf((ListView) share.get().findViewById(R.id.listUploadServices)).performItemClick(0);
        form = login(share, SOUNDCLOUD);
        form.findViewById(R.id.privacyPrivate).performClick();
        form.findViewById(R.id.postTrackListCheckBox).performClick();
        form.findViewById(R.id.cover).performClick();
        // Item 1 of the cover dialog starts an activity for a result with an EXTRA_OUTPUT Uri, as
        // a camera capture does. The test plays the camera by writing a one-byte file there and
        // returning RESULT_OK with no data, so the photo is found only through that Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(share.get()).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(photo.getPath()).toPath(), new byte[1]);
        shadowOf(share.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        form.findViewById(R.id.confirmPublishButton).performClick();
        Properties soundCloud = published(SOUNDCLOUD);
        assertEquals("private", soundCloud.getProperty("sharing"));
        // The description is the comment, a blank line, then the track list as numbered "artist -
        // title" lines built from the rows inserted above.
        assertEquals("Live\n\n1. Bob - Solo", soundCloud.getProperty("description"));
        assertTrue(soundCloud.getProperty("artworkUrl").endsWith(".jpg"));
    }

    @Test
    public void offlineTheFormSaysSoAndPublishesNothingThenLogout() throws Exception {
        // The first activity logs in while online; its form is kept for the logout at the end.
        View online = login(share(), MIXCLOUD);
        // No active network info stands for no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The second activity shows the logged form straight away, because the auth info from the
        // first login is kept.
        View form = shown(share(), "MIXCLOUD::logged");
        assertEquals(View.VISIBLE, form.findViewById(R.id.noInternetLayout).getVisibility());
        form.findViewById(R.id.confirmPublishButton).performClick();
        assertEquals(context.getString(R.string.no_internet_connect_and_try_again), ShadowToast.getTextOfLatestToast());
        // There is no uploads folder at all: the publish stops before any file is written.
        assertFalse(new File(context.getFilesDir(), "RemoteCatalogue/Mixcloud/uploads").exists());

        online.findViewById(R.id.logoutBtn).performClick();
        // Logout asks for confirmation; the confirm button is what clears the stored auth info.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        assertFalse(MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(MIXCLOUD));
    }

    @Test
    public void loggingOutLeadsToTheLoginPage() throws Exception {
        ActivityController<ShareActivity> share = share();
        login(share, MIXCLOUD).findViewById(R.id.logoutBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        // After logout the logged fragment is gone and the login fragment is shown under its tag.
        assertNull(shown(share, "MIXCLOUD::logged"));
        assertNotNull(shown(share, "MIXCLOUD::login"));
    }

    @Test
    public void aCameraPhotoShowsAsTheCoverWhenWrittenAfterTheResultAndAnEmptyResultIsRefused() throws Exception {
        ActivityController<ShareActivity> share = share();
        ImageView cover = (ImageView) login(share, MIXCLOUD).findViewById(R.id.cover);
        // With no upload folder the camera gets no place for its photo, then returns nothing
        ShadowEnvironment.setExternalStorageState("unknown");
        cover.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The camera returns RESULT_OK with an empty Intent; with no output Uri and no data, the
        // result is refused with a toast.
        shadowOf(share.get()).receiveResult(shadowOf(share.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(context.getString(R.string.cannot_load_picture), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cover.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(share.get()).getNextStartedActivityForResult();
        // This time the result arrives before any photo file exists.
        shadowOf(share.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The camera's red photo lands after its result
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The PNG is written beside the target and then moved atomically, so the cover loader
        // never reads a half-written file.
        File written = new File(photo.getParent(), "photo.tmp");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (OutputStream out = new FileOutputStream(written)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.move(written.toPath(), photo.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        // Each poll advances the main looper by 100 ms and passes only when the cover shows a
        // bitmap whose top-left pixel is the opaque red written above.
        waitFor(() -> {
            // Time passes for the loader's batches
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFFF0000;
        });
    }
}
