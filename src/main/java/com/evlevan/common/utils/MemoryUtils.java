/*
 * Decides from a file's extension and duration whether a track's decoded audio stays in memory or
 * goes to internal storage, and returns that mode with a byte budget. Also copies one stream into
 * another.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Chooses how the engine caches a track: decoded in memory when it fits, else on the internal
 * storage; copies streams.
 */
public class MemoryUtils {

    public static final int CACHE_IN_MEMORY = 0;
    public static final int CACHE_ON_DISK = 1;

    /**
     * Entries are lower-case only; isAudioFile lower-cases the extension before the lookup, so
     * "MP3" matches.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("wav", "mp3", "ogg", "flac", "m4a", "aac", "aif", "aiff");
    /** Decoded stereo 16-bit audio at 44.1 kHz */
    private static final double BYTES_PER_MS = 44.1 * 4;

    /** True for a file name of an audio format the engine plays */
    public static boolean isAudioFile(String path) {
        int dot = path.lastIndexOf('.');
        // Takes the text after the last dot, so "track.Flac" gives "flac". A name without a dot
        // does not match, and a null path throws.
        return dot >= 0 && AUDIO_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * The caching mode and the most bytes it may use, or null for a format that cannot be
     * played.
     */
    public static Pair<Integer, Long> getCachingMode(Context context, String path, double durationMs) {
        if (!isAudioFile(path))
            return null;
        // For example, a 4-minute track (240000 ms) needs 240000 × 176.4 = 42,336,000 bytes once
        // decoded.
        long decodedBytes = (long) (durationMs * BYTES_PER_MS);
        // A quarter of the heap limit is the memory budget. With a 256 MB heap that is 67,108,864
        // bytes, so the example above fits.
        long memory = Runtime.getRuntime().maxMemory() / 4;
        if (decodedBytes <= memory)
            return new Pair<Integer, Long>(CACHE_IN_MEMORY, memory);
        // Otherwise the budget is the space the app can use on internal storage.
        return new Pair<Integer, Long>(CACHE_ON_DISK, context.getFilesDir().getUsableSpace());
    }

    /** Copies the stream to the other, then closes both */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies until read returns 0 or less; the end of the stream gives -1.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } finally {
            // Both streams are closed whether or not the copy fails.
            in.close();
            out.close();
        }
    }
}
