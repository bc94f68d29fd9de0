package com.evlevan.common.djmix;

/**
 * Records the mix of the DJ session.
 */
public abstract class DjMixAbstractRecorder {

    protected boolean recordDisabled;

    /** Recording is disabled in the audio mix modes that cannot record */
    public void disableRecord(boolean disable) {
        recordDisabled = disable;
    }
}
