/*
 * Feeds the two deck level meters from the mixer's VU_METERS updates. modeHasChanged registers
 * vuMetersListener by name with the mixer and modeWillChange removes it, while setVumeter fills
 * the two slots whenever the meters exist.
 */
package com.evlevan.crossdj;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.Vumeter;

/**
 * Feeds the decks' level meters from the mixer's VU_METERS: levels {deck A, deck B}, 0..1.
 */
public class VolumesListener implements MixSession.ModeListener {

    private final Vumeter[] mVumeters = new Vumeter[2];

    /** The meter of deck A (1) or deck B (2) */
    public void setVumeter(int deck, Vumeter vumeter) {
        // Decks are numbered 1 and 2; any other number throws ArrayIndexOutOfBoundsException.
        mVumeters[deck - 1] = vumeter;
    }

    /** Engine: VU_METERS */
    public void vuMetersListener(float[] levels) {
        // A slot with no meter yet is skipped; the levels array must hold at least two values.
        for (int i = 0; i < mVumeters.length; i++) {
            if (mVumeters[i] != null)
                mVumeters[i].setVolume(levels[i]);
        }
    }

    @Override
    public void modeWillChange() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.VU_METERS, "vuMetersListener", this);
    }
}
