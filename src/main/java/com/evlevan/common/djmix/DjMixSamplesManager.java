package com.evlevan.common.djmix;

import java.io.File;

/**
 * The sample banks of the samplers, kept as folders under the sample folders.
 */
public class DjMixSamplesManager {

    /** Pads in one bank */
    public static final int PADS_PER_BANK = 8;
    /** Player slots 0 and 1 are the decks; the pads come after them */
    private static final int FIRST_SAMPLE_SLOT = 2;

    private final File[] sampleDirs;

    public DjMixSamplesManager(File[] sampleDirs) {
        this.sampleDirs = sampleDirs;
    }

    /** The engine's player slot of a pad */
    public static int getSampleIndex(int padBank, int padIndex) {
        return FIRST_SAMPLE_SLOT + padBank * PADS_PER_BANK + padIndex;
    }
}
