/*
 * Builds one deck's effects panel: an XY pad that drives the selected effect, a drop-down list for
 * picking an effect, and a hold toggle that keeps the effect on after the finger lifts. The
 * expected call order is: onFinishInflate finds the child views, setPlayerIdx wires the touch,
 * click and tutorial handlers, and modeHasChanged builds the shared effect list and adapter and
 * registers the native and cover listeners. modeWillChange removes those listeners again. The
 * engine's SELECTED_FX callback (selectedFxListener) is what updates selectedFxPosition and the
 * label, while the list, the cover buttons and the tutorial only ask the engine to select or
 * activate an effect. Unpurchased effects are shown greyed with a pack logo, sorted after the
 * purchased ones, and skipped by previous/next.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alcatel.hero.CoverAPI;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;
import com.evlevan.crossdjfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements MixSession.ModeListener, CoverManagerInterface.CoverListener, DynamicTutoView.TutoForFxListener {
    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;
    /**
     * Static, so both deck views share one list; once modeHasChanged has sorted it, it holds
     * purchased effects first, then the rest, each group ordered by mGuiFxIndex.
     */
    protected static List<FxStruct> fxList = null;
    private int playerIdx = 0;
    /**
     * True while hold mode keeps the effect active with no finger on the pad.
     */
    private boolean isHoldOn = false;
    /**
     * True while the pad is pressed, on screen or through the cover pad; it stops switchHoldOn
     * from turning the effect off mid-touch.
     */
    private boolean touched = false;
    /**
     * Index into the sorted fxList, not the engine's effect index; it is also what gets saved
     * across instance state.
     */
    private int selectedFxPosition = 0;
    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private ListView fxListView;
    private FxArrayAdapter mFxAdapter;
    private CoverAPI.ComponentInfo fxUpCoverComponentInfo;
    private CoverAPI.ComponentInfo fxCoverComponentInfo;
    private CoverAPI.ComponentInfo fxDownCoverComponentInfo;
    private FxSurfaceView fxSurfaceView = null;

    public FxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSaveEnabled(true);
    }

    public FxView(Context context) {
        this(context, null);
    }

    public FxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Stops mode and billing callbacks once the view leaves the window, mirroring
     * onAttachedToWindow.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);

        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
    }

    /**
     * Undoes registerNativeListeners. The pad component is not kept in a field, so it is reached
     * through the surface view: whatever setCoverComponent(null) returns is what gets
     * unregistered. The three button fields are nulled, so switchHoldOn no longer pushes hold
     * state to the cover afterwards.
     */
    protected void unRegisterNativeListeners() {
        if (fxSurfaceView == null) {
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);

        }
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, fxSurfaceView);
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, this);

        CoverManager.instance.unRegisterMappedComponent(fxSurfaceView.setCoverComponent(null));

        CoverManager.instance.unRegisterMappedComponent(fxUpCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(fxCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(fxDownCoverComponentInfo);

        fxUpCoverComponentInfo = null;
        fxCoverComponentInfo = null;
        fxDownCoverComponentInfo = null;

    }

    /**
     * Cover components are created and mapped only on the Hero build; the engine listeners for
     * enabled state, XY position and selected effect are registered either way. The two string
     * arguments name the callback methods, so renaming selectedFxListener would break the
     * SELECTED_FX callback.
     */
    protected void registerNativeListeners() {
        if (CrossDJApplication.isCrossDJHero) {
            fxUpCoverComponentInfo = new CoverAPI.ComponentInfo((playerIdx == 0) ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B, CoverAPI.ComponentType.BUTTON, CoverAPI.Fx_Id.FXL);
            fxCoverComponentInfo = new CoverAPI.ComponentInfo((playerIdx == 0) ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B, CoverAPI.ComponentType.BUTTON, CoverAPI.Fx_Id.FX);
            fxDownCoverComponentInfo = new CoverAPI.ComponentInfo((playerIdx == 0) ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B, CoverAPI.ComponentType.BUTTON, CoverAPI.Fx_Id.FXR);
            CoverAPI.ComponentInfo fxPadCoverComponentInfo = new CoverAPI.ComponentInfo((playerIdx == 0) ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B, CoverAPI.ComponentType.PAD, CoverAPI.Fx_Id.FXXY);

            CoverManager.instance.registerMappedComponent(fxUpCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxDownCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxPadCoverComponentInfo, this);

            if (fxSurfaceView == null) {
                fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
            }
            fxSurfaceView.setCoverComponent(fxPadCoverComponentInfo);
        }
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.XY, "positionListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);

    }

    /**
     * Saves only the hold flag and the list position; FxSavedState writes and reads them in that
     * order.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FxSavedState ss = new FxSavedState(superState);
        ss.wasHoldOn = isHoldOn;
        ss.selectedFx = selectedFxPosition;

        return ss;
    }

    /**
     * Engine callback: finds the list position whose mNativeFxIndex matches. The position is
     * stored right away, but the label, the adapter highlight and closing an open list are posted
     * to the activity's UI thread, because they touch views. This needs the context to be an
     * Activity. If the list has no adapter yet, only the position is updated.
     */
    public void selectedFxListener(int nativeFxIndex) {
        for (int i = 0; i < fxList.size(); i++) {
            FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                final String fxName = fxStruct.mFxName;
                selectedFxPosition = i;
                if (fxListView == null || fxListView.getAdapter() == null)
                    return;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                        if (fxListView.getVisibility() == View.VISIBLE) {
                            switchFxListViewVisibility();
                        }
                    }
                });
            }
        }
    }

    /**
     * A state of another type goes straight to the superclass. Otherwise the hold button and, if
     * the adapter already exists, the label and the highlighted row are restored from the saved
     * position.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        FxSavedState ss = (FxSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        isHoldOn = ss.wasHoldOn;
        selectedFxPosition = ss.selectedFx;
        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        if (toggleHoldOn != null) {
            toggleHoldOn.setSelected(isHoldOn);
        }
        ListView listView = (ListView) findViewById(R.id.fxList);
        if (listView != null && listView.getAdapter() != null) {
            FxStruct fxStruct = (FxStruct) listView.getAdapter().getItem(selectedFxPosition);
            if (fxStruct != null) {
                if (toggleFxList == null)
                    toggleFxList = (TextView) findViewById(R.id.toggleFxList);
                if (toggleFxList != null)
                    toggleFxList.setText(fxStruct.mFxName);
                ((FxArrayAdapter) listView.getAdapter()).setCurrentPosition(selectedFxPosition);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fxListView = (ListView) findViewById(R.id.fxList);
        fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        toggleHoldOn = findViewById(R.id.toggleHoldOn);
    }

    /**
     * Must run after onFinishInflate, since it uses fxSurfaceView, fxListView and toggleHoldOn
     * without null checks.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        FxControlBar fxControlBar = (FxControlBar) findViewById(R.id.fxControlBar);
        fxControlBar.setPlayerIdx(playerIdx);
        fxSurfaceView.setPlayerIdx(playerIdx);

        // Maps a touch to 0..1 pad coordinates. For example, a touch at (50, 25) on a 200x100 pad
        // gives propX 0.25 and propY 0.75, because Y is flipped so that the top of the pad is 1.
        fxSurfaceView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        fxSurfaceView.setCoverComponentTouchState(true);
                        startTouchFxPad();
                        // fall through: the touch position is applied on down as well
                    case MotionEvent.ACTION_MOVE:
                        double propX = event.getX() / v.getWidth();
                        double propY = 1.0 - event.getY() / v.getHeight();
                        MixSession.getDjMixInstance().fx().setFxParam(playerIdx, propX, propY);
                        break;
                    // Lifting or cancelling ends the touch; stopTouchFxPad turns the effect off
                    // only when hold is off.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        fxSurfaceView.setCoverComponentTouchState(false);
                        stopTouchFxPad();
                    default:
                        break;
                }
                return true;
            }
        });

        fxListView.setAdapter(mFxAdapter);

        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);
        toggleFxList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFxListViewVisibility();
            }
        });

        // Tapping a locked effect starts the purchase of its pack, and only when the context is an
        // Activity. Tapping a purchased one asks the engine to select it; the label then changes
        // through selectedFxListener.
        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FxStruct fx = (FxStruct) adapterView.getItemAtPosition(position);
                if (!fx.isPurchased()) {
                    if (getContext() instanceof Activity)
                        CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, (Activity) getContext());
                } else {
                    MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
                }
            }
        });

        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchHoldOn();
            }
        });
        // The right-hand deck gets a horizontally mirrored copy of the left-hand layout.
        if (playerIdx == 1) {
            Utils.invertLeftToRightLayout(fxControlBar);
            Utils.invertLeftToRightLayout(toggleFxList);
            Utils.invertLeftToRightLayout(toggleHoldOn);
            Utils.invertLeftToRightLayout(fxSurfaceView);
            Utils.invertLeftToRightLayout(findViewById(R.id.fxLayoutSurfaceView));
        }

        // Only deck 0 feeds the tutorial view. Each listener reports a window-space rectangle: a
        // view at window (10, 20) of size 100x50 reports (10, 20, 110, 70).
        if (playerIdx == 0) {
            fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);

                    ((CrossDJActivity) getContext()).tutoView.setFxPadZone(
                            point[0],
                            point[1],
                            point[0] + (right - left),
                            point[1] + (bottom - top));
                }
            });

            toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);

                    ((CrossDJActivity) getContext()).tutoView.setSelectFxBtnZone(
                            point[0],
                            point[1],
                            point[0] + (right - left),
                            point[1] + (bottom - top));
                }
            });

            toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);

                    ((CrossDJActivity) getContext()).tutoView.setFxHoldBtnZone(
                            point[0],
                            point[1],
                            point[0] + (right - left),
                            point[1] + (bottom - top));
                }
            });

            if (((CrossDJActivity) getContext()).tutoView != null) {
                ((CrossDJActivity) getContext()).tutoView.setTutoForFxListener(this);

            }
        }
    }

    /**
     * Builds fxList in the engine's order, so each entry's native index is its position i in
     * getFxList. The map supplies each name's pack SKU and its display order; a null SKU marks an
     * effect that needs no purchase. Every name the engine returns is expected to have a map
     * entry.
     */
    protected void initFxList() {
        String[] fxs = MixSession.getDjMixInstance().fx().getFxList();
        class FxInfos {
            String sku;
            int guiFxIndex;

            FxInfos(String sku, int guiFxIndex) {
                this.sku = sku;
                this.guiFxIndex = guiFxIndex;
            }
        }
        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<String, FxInfos>();

        fxList = new ArrayList<FxStruct>(fxs.length);
        fxMapPacks.put("Low-Pass", new FxInfos(null, 1));
        fxMapPacks.put("Bi-Filter", new FxInfos("fx_pack_delayfilter", 0));
        fxMapPacks.put("Hi-Pass", new FxInfos("fx_pack_delayfilter", 2));
        fxMapPacks.put("Delay", new FxInfos("fx_pack_delayfilter", 3));
        fxMapPacks.put("Echo", new FxInfos("fx_pack_delayfilter", 4));

        fxMapPacks.put("Brake", new FxInfos("fx_pack_beat", 5));
        fxMapPacks.put("Roll", new FxInfos("fx_pack_beat", 6));
        fxMapPacks.put("Chopper", new FxInfos("fx_pack_beat", 7));
        fxMapPacks.put("Cut", new FxInfos("fx_pack_beat", 8));

        fxMapPacks.put("Phaser", new FxInfos("fx_pack_morphing", 9));
        fxMapPacks.put("X-Phaser", new FxInfos("fx_pack_morphing", 10));
        fxMapPacks.put("Jet", new FxInfos("fx_pack_morphing", 11));
        fxMapPacks.put("Flanger", new FxInfos("fx_pack_morphing", 12));
        fxMapPacks.put("Crush", new FxInfos("fx_pack_morphing", 13));
        fxMapPacks.put("Bliss", new FxInfos("fx_pack_morphing", 14));

        for (int i = 0; i < fxs.length; i++) {
            FxInfos info = fxMapPacks.get(fxs[i]);
            fxList.add(new FxStruct(fxs[i], info.sku, i, info.guiFxIndex));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Tutorial hook: clicks each toggle only when its selected state differs from the requested
     * one, so the button ends in that state and its normal click handler runs.
     */
    @Override
    public void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx) {
        View toggleFxList = findViewById(R.id.toggleFxList);
        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);

        if (fxSurfaceView == null) {
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        }
        if (toggleFxList.isSelected() != shouldSelectFx)
            toggleFxList.performClick();
        if (toggleHoldOn.isSelected() != shouldShowHold)
            toggleHoldOn.performClick();

        fxSurfaceView.setFakePosition(shouldShowFakeFx);
    }

    /**
     * Toggles the list, scrolls it to the current effect, and mirrors the open state on the label
     * button.
     */
    void switchFxListViewVisibility() {
        boolean showFxListView = fxListView.getVisibility() != View.VISIBLE;
        fxListView.setVisibility(showFxListView ? View.VISIBLE : View.GONE);
        fxListView.setSelection(selectedFxPosition);
        toggleFxList.setSelected(showFxListView);
    }

    /**
     * Steps backwards with wrap-around until it reaches a purchased effect; from position 0 in a
     * 15-item list it tries 14 next. selectedFxPosition is left to selectedFxListener, which is
     * registered for SELECTED_FX. The loop ends only once it reaches a purchased entry.
     */
    private void selectPreviousFx() {
        int previousPos = selectedFxPosition;
        FxStruct fx;
        do {
            if (previousPos > 0)
                previousPos--;
            else
                previousPos = fxList.size() - 1;
            fx = (FxStruct) fxListView.getItemAtPosition(previousPos);
        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(previousPos));

        fxListView.setSelection(previousPos);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }

    /**
     * Same as selectPreviousFx, forwards; from the last position it wraps to 0.
     */
    private void selectNextFx() {
        int nextPos = selectedFxPosition;
        FxStruct fx;
        do {
            if (nextPos < fxList.size() - 1)
                nextPos++;
            else
                nextPos = 0;
            fx = (FxStruct) fxListView.getItemAtPosition(nextPos);
            Log.i("try", String.valueOf(nextPos) + " " + fx.isPurchased());

        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(nextPos));

        fxListView.setSelection(nextPos);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }

    /**
     * Turning hold off while nothing touches the pad stops the effect and recentres the pad. The
     * new hold flag is then sent to the cover's FX button as 1 or 0.
     */
    void switchHoldOn() {
        isHoldOn = !isHoldOn;
        toggleHoldOn.setSelected(isHoldOn);
        if (!isHoldOn && !touched) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
        if (fxCoverComponentInfo != null) {
            fxCoverComponentInfo.x_value = isHoldOn ? 1 : 0;
            CoverManager.instance.valueChanged(fxCoverComponentInfo, CoverAPI.PanelMode.FX);
        }
    }

    /**
     * Called on screen touch-down and on the first cover pad event; the effect stays active until
     * stopTouchFxPad with hold off, or until switchHoldOn.
     */
    void startTouchFxPad() {
        touched = true;
        MixSession.getDjMixInstance().fx().activateFx(playerIdx, true);
    }

    void stopTouchFxPad() {
        touched = false;
        if (!isHoldOn) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    /**
     * Buttons act on release (touched false). FXL and FXR step to the previous or next purchased
     * effect and then echo the component back to the cover. FX toggles hold. FXXY starts the pad
     * on its first event, applies the cover coordinates on every event, and releases the pad when
     * the touch ends.
     */
    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        switch ((CoverAPI.Fx_Id) componentInfo.id) {
            case FXL:
                if (!componentInfo.touched) {
                    selectPreviousFx();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;
            case FX:
                if (!componentInfo.touched) {
                    switchHoldOn();
                }
                break;
            case FXR:
                if (!componentInfo.touched) {
                    selectNextFx();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;
            case FXXY:
                if (!touched) {
                    startTouchFxPad();
                }
                MixSession.getDjMixInstance().fx().setFxParam(playerIdx, componentInfo.x_value, componentInfo.y_value);
                if (!componentInfo.touched) {
                    stopTouchFxPad();
                }
                fxSurfaceView.setCoverComponent(componentInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Reports the current state to the cover. The side buttons are always 0, FX is the hold flag,
     * and the pad reads its position from the surface view. Both values are reset first so that
     * unknown ids report zeros.
     */
    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        componentInfo.x_value = 0;
        componentInfo.y_value = 0;
        switch ((CoverAPI.Fx_Id) componentInfo.id) {
            case FXL:
                componentInfo.x_value = 0;
                break;
            case FX:
                componentInfo.x_value = isHoldOn ? 1 : 0;
                break;
            case FXR:
                componentInfo.x_value = 0;
                break;
            case FXXY:
                Float x = 0f;
                Float y = 0f;
                float[] xy = fxSurfaceView.getXY(x, y);
                componentInfo.x_value = xy[0];
                componentInfo.y_value = xy[1];
                break;
            default:
                break;
        }
    }

    /**
     * Builds the list only on first use, so the deck initialised second reuses the shared list. It
     * then re-sorts it and creates a fresh adapter. The engine is told to select the effect at the
     * stored position, which also restores a saved selection.
     */
    @Override
    public void modeHasChanged() {
        if (fxList == null || fxList.isEmpty())
            initFxList();
        Collections.sort(fxList);
        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);

        registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    /**
     * List adapter that draws each effect row, greys out locked ones, highlights the current one
     * in the deck's colour, and re-sorts the shared list after a pack purchase.
     */
    static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener {

        int playerIdx;
        final ColorDrawable bgColor;
        int currentPosition = 0;

        FxArrayAdapter(Context context, int resource, int textViewId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewId, objects);
            this.playerIdx = playerIdx;
            this.bgColor = new ColorDrawable(ThemeUtils.getPlayerColor(playerIdx));
        }

        /**
         * Rebinds the rows so that the highlight moves to the new position.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * The row comes from ArrayAdapter, and a ViewHolder is attached on first use so later
         * binds skip the view lookups. Locked rows are disabled and show their pack's logo. The
         * current row's text is the deck colour when idle and white when selected or pressed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ViewHolder holder;
            if (v.getTag() == null) {
                holder = new ViewHolder(this);
                holder.textView = (TextView) v.findViewById(R.id.fxName);
                holder.logoView = (ImageView) v.findViewById(R.id.fxInAppLogo);
                v.setTag(holder);
            }
            holder = (ViewHolder) v.getTag();

            FxStruct fx = getItem(position);
            v.setEnabled(fx.isPurchased());

            // Background => Normal: color 00000000, Pressed: playerColor , Selected: playerColor
            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);

            // A state list uses the first matching entry, so the empty catch-all state has to come
            // last.
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState((new int[]{}), cd);

            v.setBackground(bg);

            if (fx.isPurchased()) {
                holder.textView.setTextColor(Color.WHITE);
                holder.logoView.setVisibility(View.GONE);
            } else {
                holder.textView.setTextColor(0xFF666666);
                holder.logoView.setVisibility(View.VISIBLE);
                if ("fx_pack_delayfilter".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);

                } else if ("fx_pack_beat".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                } else if ("fx_pack_morphing".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                } else {
                    holder.logoView.setImageDrawable(null);
                }
            }

            if (position == currentPosition) {
                int[][] textStates = new int[][]{
                        {android.R.attr.state_selected}, // Selected
                        {android.R.attr.state_pressed},
                        {}
                };

                // the colors to match the states above (same order)
                int[] colors = new int[]{
                        Color.WHITE, // Selected text color => white
                        Color.WHITE, // Pressed text color => white
                        ThemeUtils.getPlayerColor(playerIdx),
                };

                ColorStateList textColors = new ColorStateList(textStates, colors);
                holder.textView.setTextColor(textColors);
            }
            return v;
        }

        /**
         * Only the three effect packs matter: re-sorting moves the newly purchased effects up
         * among the unlocked ones.
         */
        @Override
        public void onSuccessTransaction(String sku) {
            if (
                    "fx_pack_beat".equals(sku) ||
                            "fx_pack_delayfilter".equals(sku) ||
                            "fx_pack_morphing".equals(sku)
                    ) {
                Collections.sort(fxList);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * One list entry: display name, pack SKU (null means free), the engine's effect index and the
     * display order.
     */
    public static class FxStruct implements Comparable<FxStruct> {
        String mFxName;
        String mSkuFxPack;
        int mNativeFxIndex;
        int mGuiFxIndex;

        public FxStruct(String fxName, String skuFxPack, int nativeFxIndex, int guiFxIndex) {
            mFxName = fxName;
            mSkuFxPack = skuFxPack;
            mNativeFxIndex = nativeFxIndex;
            mGuiFxIndex = guiFxIndex;
        }

        /**
         * Asks the billing manager on every call, so the result changes as soon as a pack is
         * bought.
         */
        public boolean isPurchased() {
            return (mSkuFxPack == null ? true : InAppBillingManager.isPackPurchased(mSkuFxPack));
        }

        @Override
        public String toString() {
            return mFxName;
        }

        /**
         * Purchased effects sort before locked ones, and within each group lower mGuiFxIndex comes
         * first. For example, purchased Low-Pass (1) sorts before locked Bi-Filter (0).
         */
        @Override
        public int compareTo(FxStruct otherFx) {
            if (this.isPurchased()) {
                if (!otherFx.isPurchased()) {
                    return -1;
                }
            } else {
                if (otherFx.isPurchased()) {
                    return 1;
                }
            }
            return mGuiFxIndex - otherFx.mGuiFxIndex;
        }
    }

    /**
     * Parcelable state holding the hold flag and the list position; the constructor that reads a
     * Parcel must read fields in the order writeToParcel writes them.
     */
    public static class FxSavedState extends BaseSavedState {
        boolean wasHoldOn;
        int selectedFx;

        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(wasHoldOn ? 1 : 0);
            dest.writeInt(selectedFx);
        }

        private FxSavedState(Parcel source) {
            super(source);
            wasHoldOn = source.readInt() != 0;
            selectedFx = source.readInt();
        }

        /**
         * Required by Parcelable so the framework can rebuild the state from a Parcel.
         */
        public static final Creator<FxSavedState> CREATOR = new Creator<FxSavedState>() {

            @Override
            public FxSavedState createFromParcel(Parcel source) {
                return new FxSavedState(source);
            }

            @Override
            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };
    }
}
