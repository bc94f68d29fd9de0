/*
 * Keeps one shared map from cover controls to their views' listeners, in registration order.
 * Registering a control pulls its values from the listener and pushes them to the cover. A cover
 * touch is hit-tested against the controls' bounds on touch down. The control found then receives
 * every event of that gesture, with its values updated before its listener is called.
 */
package com.evlevan.crossdj.hero;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.alcatel.hero.CoverAPI;
import com.evlevan.crossdj.CrossDJApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bridge between the cover of the Hero device and the views mapped to its controls: a touch
 * on a control's zone becomes a change of that control for its view, and the views' values are
 * sent back to the cover. Outside the Hero device it maps nothing and takes no touch.
 */
public class CoverManager implements CoverManagerInterface {

    /**
     * The one manager that all views register with.
     */
    public static CoverManager instance = new CoverManager();

    /**
     * Keys stay in registration order; on touch down, the last registered control whose bounds
     * contain the point wins.
     */
    private final Map<CoverAPI.ComponentInfo, CoverListener> mMapped = new LinkedHashMap<CoverAPI.ComponentInfo, CoverListener>();
    /** The control under the finger, from its touch down to its release */
    private CoverAPI.ComponentInfo mTouched;

    /** Maps a control to its view, which then gives the cover the control's current values */
    public void registerMappedComponent(CoverAPI.ComponentInfo info, CoverListener listener) {
        if (info == null)
            return;
        mMapped.put(info, listener);
        // The listener must be non-null: it is called at once to fill the info before the values
        // are sent.
        listener.fillValues(info);
        valueChanged(info);
    }

    public void unRegisterMappedComponent(CoverAPI.ComponentInfo info) {
        if (info == null)
            return;
        mMapped.remove(info);
        // The touch is forgotten too, so the rest of that gesture is taken but reaches no
        // listener.
        if (mTouched == info)
            mTouched = null;
    }

    /** Sends a control's values to the cover, on the panel its area belongs to */
    public void valueChanged(CoverAPI.ComponentInfo info) {
        valueChanged(info, info.area == CoverAPI.PanelArea.FX_A || info.area == CoverAPI.PanelArea.FX_B
                ? CoverAPI.PanelMode.FX : CoverAPI.PanelMode.MIXER);
    }

    public void valueChanged(CoverAPI.ComponentInfo info, CoverAPI.PanelMode mode) {
        if (info != null)
            CoverAPI.setComponentValue(mode, info);
    }

    /**
     * Takes the touches made on the cover: returns true for those, after telling the view of the
     * control touched down on (a drag stays with that control until its release).
     */
    public boolean handleCoverTouchEvent(MotionEvent ev) {
        if (!CrossDJApplication.isCrossDJHero || !CoverAPI.isCoverEvent(ev))
            return false;
        float x = ev.getX(), y = ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each touch down starts over: a point on no control leaves nothing touched, and the
            // rest of that gesture is taken but ignored.
            mTouched = null;
            for (CoverAPI.ComponentInfo info : mMapped.keySet()) {
                if (CoverAPI.getBounds(info.area, info.id).contains(x, y))
                    mTouched = info;
            }
        }
        CoverAPI.ComponentInfo info = mTouched;
        if (info == null)
            return true;
        int action = ev.getActionMasked();
        // Up and cancel end the touch; the listener still gets that last event, with touched
        // false.
        info.touched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (info.type != CoverAPI.ComponentType.BUTTON) {
            // Position in the control, 0..1, upwards for y (and for a slider's value)
            RectF bounds = CoverAPI.getBounds(info.area, info.id);
            // E.g. bounds left 100, width 200 and x 150 give propX 0.25; a point outside the
            // bounds is clamped to 0 or 1.
            float propX = Math.max(0, Math.min(1, (x - bounds.left) / bounds.width()));
            // Measured from the bottom: a touch at the bottom edge gives 0, at the top edge 1.
            float propY = Math.max(0, Math.min(1, (bounds.bottom - y) / bounds.height()));
            info.x_value = info.type == CoverAPI.ComponentType.SLIDER ? propY : propX;
            info.y_value = propY;
        }
        if (!info.touched)
            mTouched = null;
        mMapped.get(info).onCoverComponentChanged(info);
        return true;
    }
}
