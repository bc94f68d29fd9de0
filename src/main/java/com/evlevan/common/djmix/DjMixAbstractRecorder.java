/*
 * Base of the session's mix recorder. Subclasses keep the recording state, and startRecord refuses
 * while disableRecord has set the flag. A recording runs from startRecord to stopRecord, which
 * returns the file.
 */
package com.evlevan.common.djmix;

import java.io.File;

/**
 * Records the mix of the DJ session into the session's record folder.
 */
public abstract class DjMixAbstractRecorder {

    /**
     * Subclasses read this flag in startRecord.
     */
    protected boolean recordDisabled;

    /** Recording is disabled in the audio mix modes that cannot record */
    public void disableRecord(boolean disable) {
        recordDisabled = disable;
    }

    /**
     * Starts recording the mix into a new file of the record folder named after the title; false
     * when recording is disabled or already running.
     */
    public abstract boolean startRecord(String title);

    /** Ends the recording: the file recorded, null when none was running */
    public abstract File stopRecord();

    public abstract boolean isRecording();
}
