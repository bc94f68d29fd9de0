/*
 * Helpers that play the device's part in tests. They start the service the application asked for,
 * register the media store provider, and launch the main activity through the package's launcher
 * intent, then let its posted work run. They also count rows of a content table, collect the
 * visible texts of a view tree and save a PNG screenshot of an activity.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evlevan.crossdj.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of a start in Robolectric: runs the service the application started, and
 * opens the launcher activity the way the launcher does.
 */
public class AppDriver {

    public static ServiceController<MusicService> startService() {
        // Takes the next service start the shadow application recorded, then creates the service
        // and delivers the intent with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
    }

    /** The number of rows of the table that the selection picks */
    public static int rows(Uri table, String selection) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, selection, null, null);
        int rows = c.getCount();
        // Closes the cursor after counting. The selection has no arguments, so it must be literal.
        c.close();
        return rows;
    }

    /** The device's media store, over the music folder (see stubs) */
    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    public static ActivityController<CrossDJActivity> launch() {
        // Registered first, so the activity can query the media store while it starts.
        registerMediaStore();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // those steps posted.
        ActivityController<CrossDJActivity> controller = Robolectric.buildActivity(CrossDJActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The texts of the visible views */
    public static void collectTexts(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, visible children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap rejects a zero size, as on a view not yet laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
