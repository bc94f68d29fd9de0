package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.media.MediaInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collection: picking a track for a deck, the local library's lists, playlists, navigation */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A WAV file of the music folder with its INFO tags */
    private File track(String name, int ms, String title, String artist, String album, String genre) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        file.getParentFile().mkdirs();
        MixSessionTest.writeWav(context, name, ms).renameTo(file);
        byte[] info = new byte[0];
        for (String[] tag : new String[][]{{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"IGNR", genre}}) {
            byte[] text = (tag[1] + "\0").getBytes("UTF-8");
            byte[] sub = new byte[8 + text.length + (text.length & 1)];
            System.arraycopy(tag[0].getBytes("US-ASCII"), 0, sub, 0, 4);
            sub[4] = (byte) text.length;
            System.arraycopy(text, 0, sub, 8, text.length);
            byte[] all = new byte[info.length + sub.length];
            System.arraycopy(info, 0, all, 0, info.length);
            System.arraycopy(sub, 0, all, info.length, sub.length);
            info = all;
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.seek(out.length());
        out.writeBytes("LIST");
        out.writeInt(Integer.reverseBytes(4 + info.length));
        out.writeBytes("INFO");
        out.write(info);
        out.close();
        return file;
    }

    private ActivityController<CollectionActivity> open(int deck) {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(context, CollectionActivity.class).putExtra("PlayerIdx", deck)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The list that is shown */
    private static RecyclerView list(Activity activity) {
        return find(activity.findViewById(com.evlevan.crossdjfree.R.id.fragment_container));
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView && view.isShown())
            return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void waitForRows(final Activity activity, final int rows) throws Exception {
        MixSessionTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = list(activity);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
            }
        });
    }

    @Before
    public void mediaStore() {
        AppDriver.registerMediaStore();
    }

    @Test
    public void aSongPickedFromTheSongsTabGoesBackToTheDeck() throws Exception {
        File one = track("one.wav", 1000, "One", "Ann", "First", "House");
        track("two.wav", 2000, "Two", "Bob", "Second", "Techno");
        CollectionActivity activity = open(0).get();
        waitForRows(activity, 2);

        list(activity).getChildAt(1).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MediaInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        assertEquals("Two", picked.title);
        assertEquals(2000, picked.durationMs, 1);
    }
}
