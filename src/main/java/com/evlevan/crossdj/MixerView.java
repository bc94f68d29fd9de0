/*
 * Lays out one player's mixer strip (gain slider, low, mid and high EQ sliders, a vumeter and a
 * cue monitor button) and links it to the DJ mix engine in both directions. Slider moves reach
 * onSliderProgressWillChange, which sends the value under the Parameters tag that setPlayerIdx
 * stored on the slider, and the engine reports values back through listeners registered by name.
 * Engine listeners, and cover component mappings when CrossDJApplication.isCrossDJHero is set, are
 * built in modeHasChanged and torn down in modeWillChange. The view receives those calls only
 * while attached to a window. onFinishInflate must run before setPlayerIdx, and setPlayerIdx
 * before registration, because both read the child views and PlayerIdx.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alcatel.hero.CoverAPI;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdjfree.R;

public class MixerView extends LinearLayout implements MixSession.ModeListener, CoverManagerInterface.CoverListener, CrossSlider.OnCrossSliderChangeListener {

    /**
     * Set only by registerNativeListeners when isCrossDJHero is true, and cleared on unregister;
     * monitorListener checks it for null before pushing values.
     */
    CoverAPI.ComponentInfo monitorCoverComponentInfo;
    /**
     * 0 selects the A-side parameters, listeners and panel areas; any other value selects the B
     * side.
     */
    private int PlayerIdx = 0;
    private ImageButton monitorButton = null;
    /**
     * Local copy of the monitor state. switchMonitoring flips it, engine callbacks overwrite it,
     * and fillValues reads it.
     */
    boolean isMonitoring = false;

    private CrossSlider volSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;


    /**
     * The defStyle variant; the two-argument constructor delegates here with 0.
     */
    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so mode change callbacks reach this
        // view only while it is attached.
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    public void modeWillChange() {
        // Listeners come off before the mode switch and are rebuilt in modeHasChanged, with the
        // mixer looked up again through MixSession each time.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    /**
     * Runs whether or not isCrossDJHero is set, so the slider cover mappings are reset to null in
     * both cases. It needs the slider fields filled by onFinishInflate.
     */
    protected void unRegisterNativeListeners() {
        // Gain & EQ
        MixSession.getDjMixInstance().mixer().unRegisterListener(volSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(hiSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(lowSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(midSlider);

        // Monitor button
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);

        lowSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        midSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        hiSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        volSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        CoverManager.instance.unRegisterMappedComponent(monitorCoverComponentInfo);
        // Cleared so monitorListener stops forwarding engine values to the cover until the next
        // registration.
        monitorCoverComponentInfo = null;
    }

    protected void registerNativeListeners() {

        if(CrossDJApplication.isCrossDJHero) {
            // All four slider components use MIXER_A or MIXER_B according to PlayerIdx, so
            // setPlayerIdx must have run first for player 1 to map to the B panel area.
            CoverAPI.ComponentInfo bassCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER,
                    CoverAPI.Mixer_Id.MXL);
            CoverAPI.ComponentInfo medCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER,
                    CoverAPI.Mixer_Id.MXM);
            CoverAPI.ComponentInfo trebleCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER,
                    CoverAPI.Mixer_Id.MXH);
            CoverAPI.ComponentInfo volCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER,
                    CoverAPI.Mixer_Id.MXV);
            // The monitor button maps to HSA for player 0 and HSB otherwise. Those are the two ids
            // that onCoverComponentChanged and fillValues handle.
            monitorCoverComponentInfo = new CoverAPI.ComponentInfo(CoverAPI.PanelArea.MODE_SELECT, CoverAPI.ComponentType.BUTTON,
                    PlayerIdx == 0 ? CoverAPI.ModeSelect_Id.HSA : CoverAPI.ModeSelect_Id.HSB);

            lowSlider.setCoverComponents(bassCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            midSlider.setCoverComponents(medCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            hiSlider.setCoverComponents(trebleCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            volSlider.setCoverComponents(volCoverComponentInfo, CoverAPI.PanelMode.MIXER);

            // Registers this view as the CoverListener for the monitor button, so touches arrive
            // in onCoverComponentChanged and value queries in fillValues.
            CoverManager.instance.registerMappedComponent(monitorCoverComponentInfo, this);
        }
        // Gain & EQ
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB, "progressListener",
                volSlider);
        // Each slider is bound to the A or B parameter for its band. Player 1's low slider, for
        // example, listens to BASS_B.
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B, "progressListener",
                lowSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B, "progressListener",
                midSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B, "progressListener",
                hiSlider);
        // Monitor button
        MixSession.getDjMixInstance().mixer().registerListener(
               PlayerIdx == 0 ? IMixMixer.ListenableParam.CUE_MONITOR_A: IMixMixer.ListenableParam.CUE_MONITOR_B,
                "monitorListener", this);
    }

    @Override
    protected void onFinishInflate() {
        // The child views are fetched by id once inflation is complete; the methods below
        // dereference these fields without null checks.
        super.onFinishInflate();
        volSlider = (CrossSlider) findViewById(R.id.gainSlider);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
    }

    /**
     * Tags each slider with the engine parameter it drives, so one shared change callback can tell
     * the sliders apart. It also sets up the vumeter, the mirrored layout for player 1 and the
     * touch and click handlers. Call it once after inflation; repeat calls would add the layout
     * listeners again.
     */
    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        volSlider.setTag(PlayerIdx==0?IMixMixer.Parameters.VOLUME_A: IMixMixer.Parameters.VOLUME_B);
        lowSlider.setTag(PlayerIdx==0?IMixMixer.Parameters.EQ_BASS_A: IMixMixer.Parameters.EQ_BASS_B);
        midSlider.setTag(PlayerIdx==0?IMixMixer.Parameters.EQ_MID_A: IMixMixer.Parameters.EQ_MID_B);
        hiSlider.setTag(PlayerIdx==0?IMixMixer.Parameters.EQ_TREBBLE_A: IMixMixer.Parameters.EQ_TREBBLE_B);

        lowSlider.setPlayerIdx(this.PlayerIdx);
        midSlider.setPlayerIdx(this.PlayerIdx);
        // Only the three EQ sliders get the player index; the gain slider is identified by its tag
        // alone.
        hiSlider.setPlayerIdx(this.PlayerIdx);

        Vumeter playerMeter = (Vumeter) findViewById(R.id.playerMeter);
        playerMeter.setVolumeColor(ThemeUtils.getPlayerColor(playerIdx));
        ((CrossDJActivity) getContext()).volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, playerMeter);
        if (PlayerIdx == 1) {
            // Mirror the layout for the second player; on Hero the monitor button goes above the hi EQ slider
            View gainLayout = findViewById(R.id.gainSliderLayout);
            View mixSpacer = findViewById(R.id.mixSpacer);
            removeView(gainLayout);
            removeView(mixSpacer);
            removeView(monitorButton);
            if (CrossDJApplication.isCrossDJHero) {
                // Both views are inserted at index 0 in this order, so mixSpacer ends up first and
                // gainLayout second, ahead of the EQ columns.
                addView(gainLayout, 0);
                addView(mixSpacer, 0);

                ViewGroup eqHiLayout = (ViewGroup)findViewById(R.id.hiSliderAndLabel);
                // removeView on this layout detaches the button only if it is a direct child. If
                // it sits deeper, it must be removed from its real parent, or addView would reject
                // a view that already has a parent.
                if(monitorButton.getParent() != null){
                    ((ViewGroup)monitorButton.getParent()).removeView(monitorButton);
                }
                eqHiLayout.addView(monitorButton);
                // The cast needs the button's layout params to be RelativeLayout params once it is
                // inside the hi EQ group.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) monitorButton.getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, R.id.eqHiSlider);
            } else {
                // The gain column is appended at the end and the spacer put first. The monitor
                // button is not added back in this branch, so player 1 has none here.
                addView(gainLayout);
                addView(mixSpacer, 0);
            }
        } else{
            //tutoView listeners
            volSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // getLocationInWindow gives the view's top-left corner in window coordinates,
                    // and the size comes from the layout bounds. A slider at window point (100,
                    // 40) with left 0, right 60, top 0 and bottom 300 yields the zone (100, 40,
                    // 160, 340).
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setVolumeZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setHiEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setMidEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setLowEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    // Same corner-plus-size calculation as the slider zones, but passed to
                    // setMonitorBtnZone as a Rect.
                    Rect monitorBtnZone = new Rect(points[0],points[1], points[0] + (right - left), points[1] + (bottom - top));
                    ((CrossDJActivity) getContext()).tutoView.setMonitorBtnZone(monitorBtnZone);
                }
            });
        }
        
        // Gain & EQ
        volSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        // Blocking touch listeners for the sliders
        Context context = getContext();
        CrossSlider.OnBlockingSliderTouchListener gainSliderTouch =
                new CrossSlider.OnBlockingSliderTouchListener(context, volSlider, true);
        CrossSlider.OnBlockingSliderTouchListener eqLowTouch =
                new CrossSlider.OnBlockingSliderTouchListener(context, lowSlider);
        CrossSlider.OnBlockingSliderTouchListener eqMidTouch =
                new CrossSlider.OnBlockingSliderTouchListener(context, midSlider);
        CrossSlider.OnBlockingSliderTouchListener eqHiTouch =
                new CrossSlider.OnBlockingSliderTouchListener(context, hiSlider);
        volSlider.setOnTouchListener(gainSliderTouch);
        lowSlider.setOnTouchListener(eqLowTouch);
        midSlider.setOnTouchListener(eqMidTouch);
        hiSlider.setOnTouchListener(eqHiTouch);

        // Cue/Monitor button
        monitorButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchMonitoring();
            }
        });
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider verticalSlider,
                                           double progress_0_1) {
        // The tag is set by setPlayerIdx; before that call it holds no Parameters value for the
        // mixer.
        IMixMixer.Parameters param = (IMixMixer.Parameters) verticalSlider.getTag();
        // The progress arrives normalised to the 0 to 1 range and goes to the mixer unchanged.
        MixSession.getDjMixInstance().mixer().setMixerParameter(param, progress_0_1);
    }

    public void setShowMonitorButton(boolean show) {
        // Shows or hides monitor button and shifts volume slider and vumeter
        if(monitorButton != null) {
            if(show) {
                monitorButton.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams rlp =
                        (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                // A subject of 0 removes the ALIGN_PARENT_TOP rule, so the BELOW rule on the next
                // line anchors the slider under the monitor button.
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
                View vuMeter = findViewById(R.id.playerMeter);
                rlp =
                        (RelativeLayout.LayoutParams) vuMeter.getLayoutParams();
                // The vumeter gets the same pair of rule changes, so it stays level with the
                // volume slider.
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
            } else {
                monitorButton.setVisibility(GONE);
                RelativeLayout.LayoutParams rlp =
                        (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                        RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.BELOW);
                View vuMeter = findViewById(R.id.playerMeter);
                rlp =
                        (RelativeLayout.LayoutParams) vuMeter.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                        RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.BELOW);
            }
        }
    }

    /**
     * Hides or shows the gain thumb and the three EQ column groups together; each group is looked
     * up by id and skipped if this layout lacks it.
     */
    public void setHideMixerThumbs(boolean hide) {
        volSlider.hideThumb(hide);
        View lowLabel = findViewById(R.id.lowSliderAndLabel);
        View midLabel = findViewById(R.id.midSliderAndLabel);
        View hiLabel = findViewById(R.id.hiSliderAndLabel);
        if (lowLabel != null)
            lowLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (midLabel != null)
            midLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hiLabel != null)
            hiLabel.setVisibility(hide ? View.GONE : View.VISIBLE);

        // A hide call inserts the label unless it is already there. Showing again removes it.
        if(hide) {
            if(findViewWithTag("Label_externalMixer") != null)
                return;
            TextView textView = new TextView(getContext());
            textView.setTag("Label_externalMixer");
            textView.setText(R.string.external_mixer_mode);
            textView.setTextColor(Color.WHITE);
            // A width of 0 with weight 70 lets the LinearLayout size the label from its weight
            // share instead of its text width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 70f;
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(lp);
            // Inserted at index 1, right after this layout's first child.
            addView(textView, 1);
        } else {
            View v = findViewWithTag("Label_externalMixer");
            if(v != null)
                removeView(v);
        }

    }

    /**
     * Engine callback for the monitor parameter. Any non-zero value counts as on, so 1 and 2 both
     * select the button.
     */
    public void monitorListener(int value) {
        isMonitoring = value != 0;
        monitorButton.setSelected(value != 0);
        if(monitorCoverComponentInfo != null){
            // The raw engine value is pushed to the cover unchanged, so the cover button tracks
            // the engine state.
            monitorCoverComponentInfo.x_value = value;
            CoverManager.instance.valueChanged(monitorCoverComponentInfo);
        }
    }

    /**
     * Flips the flag that monitorListener keeps in step with the engine and sends 1.0 or 0.0.
     */
    private void switchMonitoring() {
        // Flipped before the engine replies, so the button can be toggled again straight away. The
        // next monitorListener callback then overwrites the flag with the engine's value.
        isMonitoring = !isMonitoring;
        // When PlayerIdx is 0 and isMonitoring was false, this sends 1.0 to MONITOR_A.
        MixSession.getDjMixInstance().mixer().setMixerParameter(
                PlayerIdx == 0 ? IMixMixer.Parameters.MONITOR_A : IMixMixer.Parameters.MONITOR_B,
                isMonitoring ? 1.0 : 0.0);
    }

    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        // The id is cast to ModeSelect_Id, which holds for the monitor component registered above.
        switch ((CoverAPI.ModeSelect_Id)componentInfo.id){
            case HSA:
            case HSB:
                // Only touched events toggle monitoring; events without touched set are ignored,
                // so each touch flips the state once.
                if(componentInfo.touched){
                    switchMonitoring();
                }
                break;
        }
    }

    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        switch ((CoverAPI.ModeSelect_Id)componentInfo.id){
            case HSA:
            case HSB:
                // Reports the monitor state last flipped here or reported by the engine, as 1 or 0.
                componentInfo.x_value = isMonitoring ? 1 : 0;
                break;
        }
    }
}
