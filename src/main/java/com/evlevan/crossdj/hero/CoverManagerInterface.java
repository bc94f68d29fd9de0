/*
 * Declares the two callbacks that the owner of a cover control gives the bridge: one takes a touch
 * on the control, the other supplies the current values to send to the cover.
 */
package com.evlevan.crossdj.hero;

import com.alcatel.hero.CoverAPI;

/**
 * What the cover bridge asks of the views that own cover controls.
 */
public interface CoverManagerInterface {

    interface CoverListener {
        /** A touch on the control: touched, x_value and y_value are set */
        void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo);

        /** Writes the control's current values into the given info, for the cover to show */
        void fillValues(CoverAPI.ComponentInfo componentInfo);
    }
}
