/*
 * Stand-in for the native engine's Android decoder switch and track probe. It reads WAV files
 * only (see api.WavFile).
 */
package com.evlevan.common.djmix;

import com.evlevan.common.djmix.api.WavFile;

import java.io.IOException;

public class DjMixDroidDecoder {

    public static boolean shouldUseGoogleDecoder = false;

    /** The track's duration in ms, 0 when it cannot be read */
    public static long getTrackSize(String path) {
        try {
            return (long) WavFile.read(path).durationMs;
        } catch (IOException e) {
            return 0;
        }
    }
}
