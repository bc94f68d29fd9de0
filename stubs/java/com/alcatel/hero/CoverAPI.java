/*
 * Stand-in for the Alcatel "Hero" cover device API (com.alcatel.hero), a device these machines do
 * not have. The cover is a touch panel over the phone: its touches reach the activity as
 * MotionEvents from a touch pad source, in the cover's own units (WIDTH x HEIGHT). Deck A's
 * controls are on its left half, deck B's on its right half: a row of FX buttons (FXL, FX, FXR)
 * over the FX pad, then four mixer sliders (MXL, MXM, MXH, MXV), and at the bottom the
 * headphone buttons HSA and HSB. Values sent to the cover are kept as the cover shows them.
 */
package com.alcatel.hero;

import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class CoverAPI {

    public enum PanelArea {FX_A, FX_B, MIXER_A, MIXER_B, MODE_SELECT}

    public enum ComponentType {BUTTON, PAD, SLIDER}

    public enum Fx_Id {FXL, FX, FXR, FXXY}

    public enum Mixer_Id {MXL, MXM, MXH, MXV}

    public enum ModeSelect_Id {HSA, HSB}

    public enum PanelMode {FX, MIXER}

    /** One control of the cover and its values (0..1; a button's x_value is 1 when on) */
    public static class ComponentInfo {
        public final PanelArea area;
        public final ComponentType type;
        public final Enum<?> id;
        public boolean touched;
        public float x_value;
        public float y_value;

        public ComponentInfo(PanelArea area, ComponentType type, Enum<?> id) {
            this.area = area;
            this.type = type;
            this.id = id;
        }
    }

    public static final float WIDTH = 600, HEIGHT = 400;
    private static final float FX_BUTTONS_BOTTOM = 50, FX_PAD_BOTTOM = 150, MIXER_BOTTOM = 350;

    private static final Map<String, float[]> shown = new HashMap<String, float[]>();

    /** True for a touch on the cover */
    public static boolean isCoverEvent(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_TOUCHPAD);
    }

    /** Where a control lies on the cover, in the cover's units */
    public static RectF getBounds(PanelArea area, Enum<?> id) {
        float half = WIDTH / 2;
        float left = (area == PanelArea.FX_B || area == PanelArea.MIXER_B) ? half : 0;
        switch (area) {
            case FX_A:
            case FX_B:
                if (id == Fx_Id.FXXY)
                    return new RectF(left, FX_BUTTONS_BOTTOM, left + half, FX_PAD_BOTTOM);
                float button = half / 3;
                return new RectF(left + id.ordinal() * button, 0, left + (id.ordinal() + 1) * button, FX_BUTTONS_BOTTOM);
            case MIXER_A:
            case MIXER_B:
                float slider = half / Mixer_Id.values().length;
                return new RectF(left + id.ordinal() * slider, FX_PAD_BOTTOM, left + (id.ordinal() + 1) * slider, MIXER_BOTTOM);
            default:
                return new RectF(id.ordinal() * half, MIXER_BOTTOM, (id.ordinal() + 1) * half, HEIGHT);
        }
    }

    /** Shows a control's values on the cover, for the panel of the given mode */
    public static void setComponentValue(PanelMode mode, ComponentInfo info) {
        shown.put(info.area + "/" + info.id, new float[]{info.x_value, info.y_value});
    }

    /** The values the cover shows for a control, or null when none was sent */
    public static float[] getComponentValue(PanelArea area, Enum<?> id) {
        return shown.get(area + "/" + id);
    }
}
