/*
 * Checks that the listening helper drops a callback name it cannot find and still calls the other
 * listeners. Also checks that loading a track from the remote catalogue set up in the test reports
 * a failed load instead of never finishing.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.media.MediaInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class APMixSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (MixSession.getInstance() != null)
            MixSession.destroy();
    }

    /**
     * Its heard method is the callback named in the test; no method here is named missing.
     */
    public static class Receiver {
        final List<Integer> heard = new ArrayList<Integer>();

        public void heard(int value) { heard.add(value); }
    }

    @Test
    public void aCallbackThatIsNotFoundIsNotAddedAndTheOthersAreStillCalled() {
        DjMixLikeListening listening = new DjMixLikeListening();
        Receiver receiver = new Receiver();
        // No method named missing takes an int, so this registration is dropped and must not stop
        // the next one.
        listening.addListener(receiver, "missing", int.class, 1);
        listening.addListener(receiver, "heard", int.class, 1);
        // Only the heard callback receives 5.
        listening.callListeners(1, 5);
        assertEquals(Arrays.asList(5), receiver.heard);
    }

    @Test
    public void anUnlimitedRdioTrackWithoutAPlayerEndsItsLoadAsAFailure() throws Exception {
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.NORMAL}, new DjMixSession.DjMixInitializer() {
            public void doInitialisation() { }
            public String[][] getRemoteMediaConfiguration() { return new String[][]{{"catalogue", "catalogue"}}; }
            public String getUniqueAppId() { return "test"; }
            public String getMode() { return null; }
            public void initMixSessionClass() { MixSession.setSampleDirs(new String[]{"Samples"}); }
            public void initMixSessionInstance() { }
            public void exitMixSessionInstance() { }
        });
        File rdio = new File(context.getFilesDir(), "catalogue/Rdio");
        rdio.mkdirs();
        // Writes the account file that marks the user as unlimited before the remote media gets
        // the share link.
        FileWriter user = new FileWriter(new File(rdio, "user.properties"));
        user.write("isUnlimited=1\n");
        user.close();
        // Hands the remote media a share link, as if another instance had been started with it.
        MixSession.getInstance().remoteMedia().anotherInstanceStarted("crossdj://share/rdio?code=token");
        MediaInfo track = new MediaInfo();
        track.sourceType = 2;
        track.mvUniqueId = "unavailable";
        // Boolean rather than boolean: null means the delegate has not run yet, so waitFor can
        // tell that apart from false.
        final Boolean[] loaded = new Boolean[1];

        MixSession.getInstance().mediaLoader().loadMedia(track, 0, new MixMediaLoader.LoadingDelegate() {
            public void onPostExecuteOnUIThread(boolean result) { loaded[0] = result; }
        }, true);
        MixSessionTest.waitFor(() -> loaded[0] != null);
        // The load ends in failure rather than never finishing.
        assertFalse(loaded[0]);
    }
}
