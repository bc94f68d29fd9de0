package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import static com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices.MIXCLOUD;
import static com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded mix (a WAV and its My mixes row) shared to the catalogue's services */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    private File mix;
    private long mixId;

    @Before
    public void recordedMix() throws Exception {
        service = AppDriver.startService();
        SoundCloudTest.account(context, SOUNDCLOUD);
        SoundCloudTest.account(context, MIXCLOUD);
        mix = MixSessionTest.writeWav(context, "mix1.wav", 1000);
        ContentValues row = new ContentValues();
        row.put("title", "Friday mix");
        row.put("_data", mix.getPath());
        mixId = Long.parseLong(context.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, row).getLastPathSegment());
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private ActivityController<ShareActivity> share() {
        Bundle mixInfos = new Bundle();
        mixInfos.putString("mix_title", "Friday mix");
        mixInfos.putString("mix_comment", "Live");
        mixInfos.putString("mix_path", mix.getPath());
        mixInfos.putLong("mix_id", mixId);
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("mix_infos", mixInfos)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    private static View shown(ActivityController<ShareActivity> share, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = share.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getView() : null;
    }

    /** Logs in on the login page, whose redirect the manifest routes back to ShareActivity */
    private View login(ActivityController<ShareActivity> share, DjMixRemoteMedia.RemoteServices remote) throws Exception {
        SoundCloudTest.submitLoginPage((WebView) shown(share, remote.name() + "::login"));
        Intent redirect = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), context.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        share.newIntent(redirect);
        MixSessionTest.waitFor(() -> shown(share, remote.name() + "::logged") != null);
        View form = shown(share, remote.name() + "::logged");
        MixSessionTest.waitFor(() -> text(form, R.id.loggedName).equals("Ann DJ"));
        return form;
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private Properties published(DjMixRemoteMedia.RemoteServices remote) throws Exception {
        File details = new File(context.getFilesDir(), "RemoteCatalogue/" + remote.folderName + "/uploads/mix1.wav.properties");
        MixSessionTest.waitFor(details::exists);
        Properties properties = new Properties();
        properties.load(new FileInputStream(details));
        assertTrue(new File(details.getParent(), "mix1.wav").isFile());
        assertTrue(new File(Uri.parse(properties.getProperty("artworkUrl")).getPath()).isFile());
        return properties;
    }

    @Test
    public void publishedOnMixcloudWithTheDefaultCoverThenPrivatelyOnSoundCloudWithACameraCoverAndTrackList() throws Exception {
        ActivityController<ShareActivity> share = share();
        View form = login(share, MIXCLOUD);
        assertEquals("Friday mix", text(form, R.id.mixTitle));
        assertTrue(text(form, R.id.mixTagsLabel).endsWith("Only 4 tags allowed."));
        ((TextView) form.findViewById(R.id.mixTags)).setText("house,live");
        form.findViewById(R.id.confirmPublishButton).performClick();
        assertTrue(share.get().isFinishing());
        Properties mixcloud = published(MIXCLOUD);
        assertEquals("Friday mix", mixcloud.getProperty("title"));
        assertEquals("Live", mixcloud.getProperty("description"));
        assertEquals("house,live", mixcloud.getProperty("tags"));
        MixSessionTest.waitFor(() -> "Friday mix is published".equals(ShadowToast.getTextOfLatestToast()));

        // The mix's session played one SoundCloud track
        ContentValues value = new ContentValues();
        value.put("track_code_id", "solo");
        value.put("title", "Solo");
        value.put("artist", "Bob");
        String cloudId = context.getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, value).getLastPathSegment();
        value.clear();
        value.put("record_id", mixId);
        String session = context.getContentResolver().insert(CrossMediaStore.History.CONTENT_URI, value).getLastPathSegment();
        value.clear();
        value.put("ref_id", cloudId);
        value.put("ref_table", "collectionCloud");
        value.put("track_number", 1);
        context.getContentResolver().insert(Uri.withAppendedPath(CrossMediaStore.History.CONTENT_URI, session + "/tracks"), value);

        share = share();
        shadowOf((ListView) share.get().findViewById(R.id.listUploadServices)).performItemClick(0);
        form = login(share, SOUNDCLOUD);
        form.findViewById(R.id.privacyPrivate).performClick();
        form.findViewById(R.id.postTrackListCheckBox).performClick();
        form.findViewById(R.id.cover).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(share.get()).getNextStartedActivityForResult();
        Uri picture = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.write(new File(picture.getPath()).toPath(), new byte[]{1});
        shadowOf(share.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        form.findViewById(R.id.confirmPublishButton).performClick();
        Properties soundCloud = published(SOUNDCLOUD);
        assertEquals("private", soundCloud.getProperty("sharing"));
        assertEquals("Live\n\n1. Bob - Solo", soundCloud.getProperty("description"));
        assertTrue(soundCloud.getProperty("artworkUrl").endsWith(".jpg"));
    }

    @Test
    public void offlineTheFormSaysSoAndPublishesNothing_thenLogout() throws Exception {
        ActivityController<ShareActivity> online = share();
        View onlineForm = login(online, MIXCLOUD);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityController<ShareActivity> offline = share();
        View form = shown(offline, "MIXCLOUD::logged");
        assertEquals(View.VISIBLE, form.findViewById(R.id.noInternetLayout).getVisibility());
        form.findViewById(R.id.confirmPublishButton).performClick();
        assertEquals(context.getString(R.string.no_internet_connect_and_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "RemoteCatalogue/Mixcloud/uploads").exists());

        onlineForm.findViewById(R.id.logoutBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        assertFalse(MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(MIXCLOUD));
    }
}
