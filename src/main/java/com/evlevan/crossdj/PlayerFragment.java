/*
 * Drives one deck of a two-deck DJ screen. It inflates the player area, turns touches on play,
 * cue, sync, downbeat and the seek strip into commands on the engine from MixSession, and receives
 * engine callbacks through public methods whose names are passed as strings to registerListener.
 * PlayerIdx may arrive before or after the view exists, and computePlayerIndex runs once per view
 * to tint and mirror it. A track picked in CollectionActivity comes back through onActivityResult.
 * loadSelectedMedia then hands it to the media loader, and onMediaLoaded and
 * fillViewsWithMediaInfo refresh the labels. Engine registrations are dropped in modeWillChange
 * and rebuilt in modeHasChanged, which also loads any pending selection.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.view.JogZoneLayout;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.BottomBarLayout;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PeakView;
import com.evlevan.crossdj.widgets.PlayerViewGroup;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.TintedCollectionButton;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.evlevan.crossdjfree.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One deck fragment. Besides its lifecycle it takes preference changes, media loader results,
 * session mode switches and jog scratch events, and it also implements MV_View. Its many engine
 * callbacks (positionListener, bpmListener and the rest) are plain public methods, because
 * registerNativeListeners and registerToAnalyser refer to them by name; renaming one silently
 * breaks its registration.
 */
@SuppressWarnings("ConstantConditions")
public final class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        MixMediaLoader.Listener, MixSession.ModeListener, AbstractJogWheel.JogScratchListener, MV_View {

    /**
     * Bundle key for the deck's current MediaInfo, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String CURRENT_MEDIA_INFO_KEY = "currentMediaInfoKey";
    /**
     * Static, so both deck fragments share one value: the collection screen's saved state. It goes
     * to CollectionActivity in displayCollection, is replaced from its result in onActivityResult,
     * and is cleared in onDestroy.
     */
    protected static Fragment.SavedState fragmentState;
    /**
     * Class name that travels with fragmentState to and from CollectionActivity; static for the
     * same reason.
     */
    protected static String sFragmentClassName;
    /**
     * Host activity, set in onAttach and nulled in onDetach; every use in the effect listeners and
     * tutorial registration checks it for null first.
     */
    private CrossDJActivity mCallbackActivity;
    private PlayerViewGroup mPlayerArea;

    private JogWheel mJogWheel;

    private CrossButton playButton;
    private CrossButton cueButton;
    private CrossButton syncButton;
    private CrossButton masterDownBeatButton;
    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private StripSearchView stripSearch;
    private PeakView peakView;
    private ProgressBar analysisLoadingProgressWheel;
    private TextView fxInfo;
    private TextView sampleBankInfo;
    private TextView loopInfo;

    private TintedCollectionButton mCollectionBtn;
    private TextView mKeyTextView;

    private PitchView mPitchView;

    private View layoutInfoAndStripSearch;
    private View layoutStripSearch;
    private View mTopBarEmptyDeck;

    /**
     * Deck index, -1 until setPlayerIdx. A value of 0 selects the A-side mixer parameters and the
     * left-side animations, any other value the B side, and exactly 1 also mirrors the layout in
     * computePlayerIndex.
     */
    private int PlayerIdx = -1;

    /**
     * Guards computePlayerIndex so it runs once per view; onDestroyView resets it so a recreated
     * view is configured again.
     */
    private boolean mPlayerIndexComputed = false;

    /**
     * Master downbeat from masterBeatListener, passed with currentBpm to the beatgrid editor.
     */
    private double downBeat = 0.0;

    private SharedPreferences sharedPrefs;
    /**
     * Remaining-time threshold in ms under which the duration label blinks; 30000 until read from
     * the "warning_time" preference.
     */
    private int endWarningTime = 30000;
    /**
     * Bound to the looper of the thread that constructs the fragment; engine callbacks post label
     * updates through it.
     */
    private Handler mainThreadHandler = new Handler();


    /**
     * True shows elapsed time on the duration label, false shows negative remaining time; tapping
     * the label flips it.
     */
    private boolean shouldBeTimeElapsed = false;

    /**
     * Beat-grid BPM before pitch; 0 means unknown, and then the pitch listener leaves the sync
     * button text alone.
     */
    private float currentBpm = 0;
    /**
     * Pitch multiplier from pitchListener; the displayed BPM is currentBpm * pitchFactor, e.g. 128
     * * 1.05 = 134.4.
     */
    private double pitchFactor = 1.0;
    /**
     * Last seek value sent to the engine, so repeated progress events at the same value send
     * nothing; onStartTrackingTouch resets it to -1 for every drag.
     */
    private int lastProgressSent = -1;
    /**
     * Last position in ms from positionListener; also used by the duration label click and the
     * warning_time preference update.
     */
    private double currentPositionMs = 0;
    /**
     * Track length in ms used for the seek strip scale and the end warning; it comes from the
     * media info, or from the peak array length in peakChangedListener.
     */
    private double totalSongDuration = 0;
    /**
     * Whether endWarningBlink is registered with BlinkingCentral, so checkEndWarning registers and
     * unregisters only when the threshold is crossed.
     */
    private boolean isInEndWarning = false;
    /**
     * Track chosen in the collection or by automix but not yet given to the loader;
     * loadSelectedMedia clears it, and so does a choice equal to the loaded track.
     */
    private MediaInfo mSelectedMediaInfo = null;
    /**
     * Track shown on the deck; null means an empty deck, where the play button, seek strip and jog
     * open the collection instead.
     */
    private MediaInfo mCurrentMediaInfo;

    /**
     * Mirrors the engine: playStateListener sets it to state > 0.
     */
    private boolean isPlaying = false;
    /**
     * Set in onDestroy; analysisDone returns at once when it is set.
     */
    private boolean mDestroying = false;

    /**
     * Bit mask of mixer controls away from neutral, one nibble each: volume 0x000f, bass 0x00f0,
     * mid 0x0f00, treble 0xf000. Any set bit reports the EQ effect as active.
     */
    private int mEqValue = 0;

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    /**
     * Saves the current track and the shared collection state so onViewCreated can restore them
     * when the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mCurrentMediaInfo != null) {

            outState.putParcelable(CURRENT_MEDIA_INFO_KEY, this.mCurrentMediaInfo);
        }

        if (fragmentState != null) {

            outState.putParcelable("fragmentState", fragmentState);
            outState.putString("fragmentClassName", sFragmentClassName);
        }
    }

    /**
     * Pushes PlayerIdx into every child view that needs it, applies the deck colour, mirrors the
     * layout for deck 1, and sets mPlayerIndexComputed last. It needs the views found in
     * onCreateView and a known index, which is why both setPlayerIdx and onViewCreated check both
     * before calling.
     */
    private void computePlayerIndex() {

        mPlayerArea.setPlayerIndex(PlayerIdx);

        mJogWheel = (JogWheel) mPlayerArea.findViewById(R.id.jogWheel);
        mJogWheel.setPlayerIdx(PlayerIdx);
        // Scratch events on an empty deck come back to onJogScratchEmptyDeck, which opens the
        // collection.
        mJogWheel.addJogScratchListener(this);

        int playerColor = ThemeUtils.getPlayerColor(PlayerIdx);
        peakView.setPeakColor(playerColor);

        mCollectionBtn.setPlayerIdx(PlayerIdx);
        stripSearch.setPlayerIdx(PlayerIdx);

        // ici on change toute la couleur
        mKeyTextView.setTextColor(playerColor);
        durationView.setTextColor(playerColor);

        //dans le cas du bottom bar layout
        final BottomBarLayout bottomBar = (BottomBarLayout) mPlayerArea.findViewById(R.id.player_bottom_bar);
		bottomBar.setPlayerIdx(PlayerIdx);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The sampler bank key contains the deck index, so the saved label can only be applied
        // once PlayerIdx is known; onSharedPreferenceChanged shows it only where sampleBankInfo
        // exists.
        onSharedPreferenceChanged(sharedPrefs, "samplerBank" + PlayerIdx);


        final SamplerView samplerView = (SamplerView) mPlayerArea.findViewById(R.id.samplerView);
        if (samplerView != null) {
            samplerView.setPlayerIdx(PlayerIdx);
        }

        final EditBeatGridView editView = (EditBeatGridView) mPlayerArea.findViewById(R.id.editBeatgridView);
        if (editView != null) {
            editView.setPlayerIdx(PlayerIdx);
        }

        View playerTopLayout = mPlayerArea.findViewById(R.id.player_top_bar);
        if (playerTopLayout instanceof TopBarRelativeLayout) {
            ((TopBarRelativeLayout)playerTopLayout).setPlayerIdx(PlayerIdx);
        }
        playButton.setPlayerIdx(PlayerIdx);
        // Rebuilds the play icon on each size change. The arrow's side is a quarter of the height,
        // centred in the area left after the shadow padding. Example: w=200, h=120 and 10 px
        // padding on each side give an arrow size of 30, a padded area of 180x100 and an arrow
        // rect of (75,35)-(105,65).
        playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                int sizeArrow = h / 4;
                Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);

                Rect paddingRect = new Rect();
                shadowDrawable.getPadding(paddingRect);

                int paddedWidth = w - paddingRect.left - paddingRect.right;
                int paddedHeight = h - paddingRect.top - paddingRect.bottom;
                Rect arrowRect = new Rect((paddedWidth - sizeArrow) / 2, (paddedHeight - sizeArrow) / 2,
                        (paddedWidth + sizeArrow) / 2, (paddedHeight + sizeArrow) / 2);

                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.BLACK, ArrowDrawable.Orientation.right);
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                // A StateListDrawable uses the first matching entry, so the selected and pressed
                // states show the black arrow. The empty state set must stay last, because it
                // matches everything and acts as the white fallback.
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);

                playButton.setImageDrawable(arrowStateDrawable);
                playButton.setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        cueButton.setPlayerIdx(PlayerIdx);
        syncButton.setPlayerIdx(PlayerIdx);
        masterDownBeatButton.setPlayerIdx(PlayerIdx);
        mPitchView.setPlayerIdx(PlayerIdx);
        // Needs syncButton, playButton, mPitchView and mJogWheel, all set by onCreateView and
        // above.
        registerViewLayoutForTuto();

        View jogLayout = mPlayerArea.findViewById(R.id.player_jog_layout);
        if (jogLayout instanceof JogZoneLayout) {
            ((JogZoneLayout)jogLayout).setPlayerIdx(PlayerIdx);
        }

        // Deck 1 mirrors the deck 0 layout horizontally so controls sit on the outer edge of the
        // screen.
        if (PlayerIdx == 1) {

            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // invert everything on the right
            Utils.invertLeftToRightLayout(mCollectionBtn);
            if (layoutInfoAndStripSearch != null) {
                Utils.invertLeftToRightLayout(layoutInfoAndStripSearch);
            }

            Utils.invertLeftToRightLayout(layoutStripSearch);
            Utils.invertLeftToRightLayout(mPitchView);
            Utils.invertLeftToRightLayout(mKeyTextView);

            // These views exist in the portrait layout; the pitch view also gets a right-hand
            // background there.
            if (isPortrait) {

                View syncMeter = mPlayerArea.findViewById(R.id.sync_meter);
                View moreBtn = mPlayerArea.findViewById(R.id.toggle_more_view_btn);
                View beatMatcherLayout = mPlayerArea.findViewById(R.id.beatmatcher_layout);
                View portraitInfoLayout = mPlayerArea.findViewById(R.id.portrait_info_layout);

                Utils.invertLeftToRightLayout(syncMeter);
                Utils.invertLeftToRightLayout(moreBtn);
                Utils.invertLeftToRightLayout(beatMatcherLayout);
                Utils.invertLeftToRightLayout(portraitInfoLayout);

                mPitchView.setBackgroundResource(R.drawable.bg_float_pitch_r);
            }

            Utils.invertLeftToRightLayout(mJogWheel);
            Utils.invertLeftToRightLayout(mTopBarEmptyDeck);
            Utils.invertLeftToRightLayout(durationView);
            View togglePitchBtn = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
            if (togglePitchBtn != null) {
                Utils.invertLeftToRightLayout(togglePitchBtn);
            }


            // With CrossDJApplication.isCrossDJHero set, the extra info bar is mirrored too. Its
            // right padding is moved to the left so the inset stays on the outer edge.
            if (CrossDJApplication.isCrossDJHero) {

                ViewGroup bottomInfoBar = (ViewGroup) mPlayerArea.findViewById(R.id.bottomInfoBar);
                int padding = bottomInfoBar.getPaddingRight();
                bottomInfoBar.setPadding(padding, 0, 0, 0);
                Utils.invertLeftToRightLayout(mPlayerArea.findViewById(R.id.logoLoop));
                Utils.invertLeftToRightLayout(loopInfo);
                Utils.invertLeftToRightLayout(fxInfo);
                Utils.invertLeftToRightLayout(sampleBankInfo);
                Utils.invertLeftToRightLayout(mPlayerArea.findViewById(R.id.logoSampleBank));

            }
        }

        // Set only after all setup above, so a failure part way leaves the flag false.
        mPlayerIndexComputed = true;
    }

    /**
     * If the view already exists the layout is configured now, otherwise onViewCreated does it.
     * Once configured, a later index change updates only the field, not the views.
     */
    public void setPlayerIdx(int playerIdx) {
        PlayerIdx = playerIdx;
        if (getView() != null && !mPlayerIndexComputed) {
            computePlayerIndex();
        }
    }

    /**
     * Puts the margin on the inner side of the info and seek block: the right for deck 0, the left
     * for any other deck. The layout params are changed in place, so the new margins take effect
     * at the view's next layout pass.
     */
    public void changeStripSearchMargin(int marginSize) {

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch.getLayoutParams();

        if (PlayerIdx == 0) {
            //gauche
            lp.leftMargin = 0;
            lp.rightMargin = marginSize;
        } else {
            lp.leftMargin = marginSize;
            lp.rightMargin = 0;
        }
    }

    /**
     * Shows or hides the strip block for a loaded deck, or the empty-deck bar otherwise, and hides
     * the other of the two. Nothing happens while MixSession has no instance.
     */
    public void setTopLayoutVisibility(int visibility, Animation animation) {

        if (MixSession.getInstance() != null) {
            //retrieving the view to switch
            View viewToSwitch;
            if (mCurrentMediaInfo != null) {
                viewToSwitch = layoutStripSearch;
                mTopBarEmptyDeck.setVisibility(View.GONE);
            } else {
                viewToSwitch = mTopBarEmptyDeck;
                layoutStripSearch.setVisibility(View.GONE);
            }

            // Animations run only while the fragment is shown. A running animation is cancelled
            // first so it cannot finish over the new state, and only showing animates; hiding is
            // immediate.
            if (!this.isHidden()) {
                Animation previousAnimation = viewToSwitch.getAnimation();
                if (previousAnimation != null) {
                    previousAnimation.cancel();
                }

                if (visibility == View.VISIBLE) {
                    viewToSwitch.startAnimation(animation);
                }
            }
            viewToSwitch.setVisibility(visibility);
        }
    }

    /**
     * Builds a two-layer transition on the duration label, from transparent to red at alpha 130 of
     * 255. endWarningBlink casts the label background to TransitionDrawable, so this must run
     * before any blink.
     */
    private void constructEndWarningDrawable() {

        Drawable[] layers = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.argb(130, 230, 20, 20))};

        TransitionDrawable backgroundEndWarning = new TransitionDrawable(layers);
        durationView.setBackground(backgroundEndWarning);
    }

    /**
     * Order matters: deck setup first, then the activity callbacks, which receive the resolved
     * PlayerIdx. After that come preference wiring, restoring saved state and joining session mode
     * changes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers the case where setPlayerIdx ran before the view existed and so could not
        // configure it.
        if (PlayerIdx >= 0 && !mPlayerIndexComputed) {
            computePlayerIndex();
        }
        if (mCallbackActivity != null){

            // The layout switch button is handed to the activity only in portrait.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCallbackActivity.manageSwitchPaneLayout(view.findViewById(R.id.btn_switch_layout), PlayerIdx);
            }
            mCallbackActivity.onPlayerFragmentViewCreated(this, PlayerIdx);
        }

        if (mPitchView != null) {
            MixSession.registerModeListener(mPitchView);
            mPitchView.registerToPitchRangeChanges();
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        onSharedPreferenceChanged(sharedPrefs, "sync_mode");

        // Read before registering, so later changes arrive through onSharedPreferenceChanged.
        endWarningTime = sharedPrefs.getInt("warning_time", 30000);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        //restoring current elements if any

        if (savedInstanceState != null) {
            // Bundle.getParcelable returns null for a missing key, and fillViewsWithMediaInfo
            // treats that as an empty deck.
            fillViewsWithMediaInfo(savedInstanceState.<MediaInfo>getParcelable(CURRENT_MEDIA_INFO_KEY));
            sFragmentClassName = savedInstanceState.getString("fragmentClassName");
            fragmentState = savedInstanceState.getParcelable("fragmentState");
        }

        // From here on modeWillChange and modeHasChanged drive the engine registrations.
        MixSession.registerModeListener(this);
    }

    /**
     * The cast below throws if the host is not a CrossDJActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbackActivity = (CrossDJActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbackActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each call names an engine parameter, the callback method name and its receiver. Most go to
     * this fragment; cue position, caching, locators and one LOOPINFO registration go to
     * stripSearch, so LOOPINFO reaches both.
     */
    protected void registerNativeListeners() {

        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUESTATE, "cueStateListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(PlayerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceSamplerListener", this);
        // The mixer has separate A and B parameters: deck 0 listens to A, any other deck to B.
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB, "volumeListener", this);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B, "bassListener", this);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B, "midListener", this);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B, "hiListener", this);
        MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);
        MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", this);

        // Reattaches to an analysis already running for this deck. Progress is followed only if
        // the END registration succeeds.
        if (MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(PlayerIdx)) {
            //an analysis is running, follow its end and its progress
            if (MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.END, "analysisDone", PlayerFragment.this)) {
                MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.POSITION, "analysisRunning", PlayerFragment.this);
            }
        }
    }

    /**
     * Volume counts as neutral only within 0.995 to 1.005. A ratio of 0.8 sets the volume nibble,
     * making mEqValue > 0, so the activity marks the EQ effect on. Clearing with 0xfff0 keeps the
     * other bands' bits.
     */
    public void volumeListener(double ratioProgress) {
        if (ratioProgress >= 0.995 && ratioProgress <= 1.005) {
            mEqValue &= 0xfff0;
        } else {
            mEqValue |= 0xf;
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Bass is neutral at the centre, 0.5 plus or minus 0.005; it owns the 0x00f0 nibble.
     */
    public void bassListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xff0f;
        } else {
            mEqValue |= 0xf0;
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Mid follows the bass rule on the 0x0f00 nibble.
     */
    public void midListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xf0ff;
        } else {
            mEqValue |= 0xf00;
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Treble owns 0xf000. Masking with 0x0fff clears it while keeping the three lower nibbles,
     * since mEqValue never has bits above 0xffff.
     */
    public void hiListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xfff;
        } else {
            mEqValue |= 0xf000;
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Element 1 of the array is the count of sampler voices playing; any count above 0 reports the
     * sampler effect as active.
     */
    public void numVoiceSamplerListener(float[] indices, int tabSize) {
        // If tabSize is less than 2, function arguments do not match, aborting.
        if (tabSize < 2) return;
        int numVoicesPlaying = (int) indices[1];

        if (mCallbackActivity != null)
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.sampler_index), numVoicesPlaying > 0);
    }

    /**
     * Finds the display name for the engine's fx index in FxView.fxList and posts it to the UI
     * thread. With no match the label keeps its text; with several matches the last one posted
     * wins.
     */
    public void selectedFxListener(int nativeFxIndex) {
        if (FxView.fxList != null && fxInfo != null) {
            for (int i = 0; i < FxView.fxList.size(); i++) {
                FxView.FxStruct fxStruct = FxView.fxList.get(i);
                if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                    final String fxName = fxStruct.mFxName;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fxInfo.setText(fxName);
                        }
                    });
                }
            }
        }
    }

    /**
     * Any non-zero value means the fx is on. The label turns the deck colour when on and white
     * when off.
     */
    public void fxEnabledListener(int value) {

        final boolean isFxOn = (value != 0);

        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.fx_index), isFxOn);
        }

        if (fxInfo != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fxInfo.setTextColor(isFxOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                }
            });
        }
    }

    /**
     * Array layout used here: element 2 is the auto-loop length as an ordinal of AutoLoopLengthId,
     * and element 3 above 0 means a loop is active. An ordinal outside the enum's range throws.
     * Updates are ignored while slip loop mode is on.
     */
    public void loopListener(float[] loopParams, int tabSize) {
        // If tabSize is less than 4, function arguments do not match, aborting.
        if (tabSize < 4 || slipLoopMode) return;
        final boolean isLoopOn = loopParams[3] > 0;

        DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[((int) loopParams[2])];
        final String loopValue = LocatorLoopView.getStringDescFromAutoloopId(currentLoopId);

        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx,
                    getResources().getInteger(R.integer.locator_loop_index), isLoopOn);
        }
        if (loopInfo != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loopInfo.setTextColor(isLoopOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                    loopInfo.setText(loopValue);
                }
            });
        }
    }

    /**
     * Set by loopModeListener; while true, loopListener ignores loop updates.
     */
    private boolean slipLoopMode = false;

    /**
     * Mode 1 is the slip loop mode; any other value turns it off.
     */
    public void loopModeListener(int loopMode) {
        slipLoopMode = (loopMode == 1);
    }

    /**
     * Undoes registerNativeListeners and registerToAnalyser. Both the per-deck and the global
     * analyser registrations are removed, and stripSearch is removed from the player too.
     */
    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, stripSearch);
        MixSession.getDjMixInstance().analyser().unRegisterListener(this);
        MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().fx().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
        MixSession.getDjMixInstance().sampler().unRegisterListener(PlayerIdx, this);
    }

    /**
     * Lets the tutorial view follow the layout of these controls.
     */
    private void registerViewLayoutForTuto() {
        if (mCallbackActivity != null) {
            syncButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
            // Only player 0 reports the pitch and play buttons and the jog to the tutorial view; sync is
            // reported for both decks.
            if (PlayerIdx == 0) {
                mPitchView.addOnLayoutChangeListener(mCallbackActivity.tutoView);
                playButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
                mJogWheel.addOnLayoutChangeListener(mCallbackActivity.tutoView);
            }
        }
    }

    /**
     * Must use the same PlayerIdx condition as registerViewLayoutForTuto so every added listener
     * is removed.
     */
    private void unRegisterViewLayoutForTuto() {
        if (mCallbackActivity != null) {
            syncButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
            if (PlayerIdx == 0) {
                mPitchView.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
                playButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
                mJogWheel.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
            }
        }
    }

    /**
     * Resets the computed flag so the next view is configured again. It also stops preference
     * callbacks and removes every BlinkingCentral client this fragment owns, so blinking no longer
     * touches the old views.
     */
    @Override
    public void onDestroyView() {
        mPlayerIndexComputed = false;
        unRegisterViewLayoutForTuto();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        // endWarningBlink is removed even if it was never registered; the cue and collection
        // buttons may be blinking too.
        BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
        BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
        MixSession.unRegisterModeListener(this);

        if (mPitchView != null) {
            MixSession.unRegisterModeListener(mPitchView);
            mPitchView.unRegisterToPitchRangeChanges();
        }
        super.onDestroyView();
    }

    /**
     * Drops view references and marks the fragment as destroying. Callbacks arriving later see
     * null fields, and analysisDone checks mDestroying.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        mDestroying = true;

        sharedPrefs = null;
        mPlayerArea = null;
        playButton = null;
        cueButton = null;
        syncButton = null;
        masterDownBeatButton = null;
        mainThreadHandler = null;
        titleView = null;
        artistView = null;
        durationView = null;
        stripSearch = null;
        peakView = null;
        analysisLoadingProgressWheel = null;
        layoutInfoAndStripSearch = null;
        layoutStripSearch = null;
        mTopBarEmptyDeck = null;
        endWarningBlink = null;
        // fragmentState is static, so this also clears the collection state for the other deck.
        fragmentState = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sends the opposite of the last state playStateListener reported; the play button's selection
     * changes only when the engine reports back.
     */
    public void togglePlayPause() {

        MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx,
                (isPlaying() ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY));
    }

    /**
     * The edit button toggles its own selected state and opens or closes the grid editor with the
     * current BPM and downbeat.
     */
    public void registerBeatgridEditionFromWaveformLayout(final WaveformLayout waveformLayout) {

        View editBeatgridButton = waveformLayout.findViewById(R.id.edit_beatgrid_btn);

        editBeatgridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.setSelected(!v.isSelected());
                waveformLayout.manageBeatgridEdition(v.isSelected(), currentBpm, downBeat);
            }
        });
    }

    /**
     * Finds each view and attaches its handlers. PlayerIdx is not used here, so this works before
     * setPlayerIdx.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayerArea = (PlayerViewGroup) inflater.inflate(R.layout.player_area, container, false);
        mCollectionBtn = (TintedCollectionButton) mPlayerArea.findViewById(R.id.collectionBtn);
        // The collection button blinks while the deck has no track.
        if (mCurrentMediaInfo == null)
            BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
        playButton = (CrossButton) mPlayerArea.findViewById(R.id.playBtn);

        // Play toggles on finger down for an immediate response. On lift with an empty deck it
        // opens the collection instead.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlayPause();

                } else if (event.getAction() == MotionEvent.ACTION_UP && mCurrentMediaInfo == null) {
                    displayCollection();
                }
                // Returning false lets the button run its own touch handling, such as its pressed
                // state.
                return false;
            }
        });

        layoutStripSearch = mPlayerArea.findViewById(R.id.layoutStripSearch);
        layoutInfoAndStripSearch = mPlayerArea.findViewById(R.id.layoutInfoAndStripSearch);
        mTopBarEmptyDeck = mPlayerArea.findViewById(R.id.top_bar_empty_deck);

        mKeyTextView = (TextView) mPlayerArea.findViewById(R.id.player_key_note);

        cueButton = (CrossButton) mPlayerArea.findViewById(R.id.cueBtn);
        cueButton.setOnTouchListener(new View.OnTouchListener() {

            // Set once the finger slides from cue onto play during one hold, so play toggles at
            // most once per gesture; cleared on release.
            boolean playWasSelected = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        cueButton.setPressed(true);

                        // While cue is held, if setCueState returns false and the deck is paused,
                        // the sync button is swapped for the master downbeat button until release.
                        boolean on = MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.ON);

                        if (!on && !isPlaying) {

                            syncButton.setVisibility(View.GONE);
                            masterDownBeatButton.setVisibility(View.VISIBLE);
                        }

                    }
                    break;

                    case MotionEvent.ACTION_CANCEL:
                    // Release and cancel both end cue, so an interrupted gesture does not leave
                    // cue on.
                    case MotionEvent.ACTION_UP: {
                        cueButton.setPressed(false);

                        MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.OFF);
                        playWasSelected = false;
                        syncButton.setVisibility(View.VISIBLE);
                        masterDownBeatButton.setVisibility(View.GONE);

                    }
                    break;

                    // Both hit rects are in the parent's coordinates, while the event coordinates
                    // are relative to the cue button. Adding the cue button's left and top
                    // converts the touch point, e.g. cue left 300 plus touch x 150 gives 450,
                    // inside a play rect spanning 400 to 550.
                    case MotionEvent.ACTION_MOVE: {
                        if (!playWasSelected) {

                            //checking if coming to the playButton
                            Rect playButtonRect = new Rect();
                            Rect cueButtonRect = new Rect();

                            cueButton.getHitRect(cueButtonRect);
                            playButton.getHitRect(playButtonRect);

                            int intersectX = (int) (cueButtonRect.left + event.getX());
                            int intersectY = (int) (cueButtonRect.top + event.getY());

                            if (playButtonRect.contains(intersectX, intersectY)) {

                                MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx,
                                        (isPlaying ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY));
                                playWasSelected = true;

                                syncButton.setVisibility(View.VISIBLE);
                                masterDownBeatButton.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
                // Consuming every event keeps the whole cue gesture, including moves onto play,
                // with this listener.
                return true;
            }
        });


        mPitchView = (PitchView) mPlayerArea.findViewById(R.id.pitch_view);

        syncButton = (CrossButton) mPlayerArea.findViewById(R.id.syncBtn);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MixSession.getDjMixInstance().player().syncPlayer(PlayerIdx);
            }
        });

        // These info labels exist only when CrossDJApplication.isCrossDJHero is set; otherwise
        // they stay null and the listeners that update them skip.
        if (CrossDJApplication.isCrossDJHero) {

            // info texts
            fxInfo = (TextView) mPlayerArea.findViewById(R.id.fxInfo);
            sampleBankInfo = (TextView) mPlayerArea.findViewById(R.id.sampleBankInfo);
            loopInfo = (TextView) mPlayerArea.findViewById(R.id.loopInfo);

        }
        masterDownBeatButton = (CrossButton) mPlayerArea.findViewById(R.id.masterDownBeatBtn);
        masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MixSession.getDjMixInstance().player().setMasterDownBeat(PlayerIdx);
            }
        });

        titleView = (TextView) mPlayerArea.findViewById(R.id.songTitle);
        artistView = (TextView) mPlayerArea.findViewById(R.id.songArtist);
        durationView = (TextView) mPlayerArea.findViewById(R.id.songDuration);

        // create end warning drawable
        constructEndWarningDrawable();

        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode flips even with no position yet; the label then shows the new mode on
                // the next position update.
                shouldBeTimeElapsed = !shouldBeTimeElapsed;
                if (currentPositionMs <= 0) {
                    return;
                }

                durationView.setText(manageSongElapsedDuration((long) (currentPositionMs)));
            }
        });

        stripSearch = (StripSearchView) mPlayerArea.findViewById(R.id.stripSearch);

        // Seek bar progress is in ms, since positionListener sets it to the track position. A user
        // drag therefore sends the engine a position to seek to.
        stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                lastProgressSent = -1;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user changes seek, and only when the value differs from the last one sent,
                // so programmatic updates never loop back.
                if (fromUser && progress != lastProgressSent) {
                    lastProgressSent = progress;
                    MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
                }
            }
        });

        // On an empty deck the touch is consumed and a lift opens the collection. With the
        // "track_security" preference on and the deck playing, it is consumed so no seek happens.
        // Otherwise the seek bar handles it.
        stripSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mCurrentMediaInfo == null) {

                    if (event.getAction() == MotionEvent.ACTION_UP)
                        displayCollection();
                    return true;
                } else if (sharedPrefs != null && sharedPrefs.getBoolean("track_security", false) && isPlaying) {

                    return true;
                } else {

                    return false;
                }
            }
        });

        peakView = (PeakView) mPlayerArea.findViewById(R.id.stripBg);

        mCollectionBtn.setOnClickListener(mOnClickListener);
        View togglePitchViewBtn = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
        if (togglePitchViewBtn != null) {
            togglePitchViewBtn.setOnClickListener(mOnClickListener);
        }

        analysisLoadingProgressWheel = (ProgressBar) mPlayerArea.findViewById(R.id.loadingAnalysisProgress);

        return mPlayerArea;
    }

    /**
     * Shared click handler for the collection and pitch toggle buttons, dispatched on view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toggle_pitch_btn:
                    managePitchViewVisibility(v);
                    break;

                case R.id.collectionBtn:
                    displayCollection();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Uses PlayerIdx as the request code so onActivityResult can tell which deck asked. The slide
     * direction follows the deck side.
     */
    public void displayCollection() {

        Intent collectionIntent = new Intent(getActivity(), CollectionActivity.class);
        collectionIntent.putExtra("PlayerIdx", PlayerIdx);
        collectionIntent.putExtra(CollectionActivity.FRAGMENT_STATE_KEY, fragmentState);
        collectionIntent.putExtra(CollectionActivity.FRAGMENT_CLASS_KEY, sFragmentClassName);
        startActivityForResult(collectionIntent, PlayerIdx);

        if (PlayerIdx == 0) {

            getActivity().overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
        } else {

            getActivity().overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        }
    }

    /**
     * Any state above 0 is playing. When playing starts the track goes into the history session
     * and the remote control and notification get the title; when paused the notification text is
     * set to null.
     */
    public void playStateListener(int state) {

        isPlaying = (state > 0);

        playButton.postSelected(isPlaying);

        String title = null;
        if (isPlaying) {
            SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
            title = getStringFromTextView(titleView);
            mJogWheel.setPlaying(true);
            if (title != null) {
                ((CrossDJActivity) getActivity()).remoteControlClientManager.setInfo(PlayerIdx, title);
            }
        } else {
            mJogWheel.setPlaying(false);
        }

        ((CrossDJActivity) getActivity()).remoteControlClientManager
                .setRemoteMediaControlState(PlayerIdx, (isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING
                        : RemoteControlClient.PLAYSTATE_PAUSED));

        ((CrossDJActivity) getActivity()).updateNotificationText(isPlaying ? title : null);
        CrossDJActivity.displayNotification(getActivity());
    }

    /**
     * Returns null when the text is null or reading it throws, including a null TextView after
     * onDestroy.
     */
    private String getStringFromTextView(TextView textView) {
        String s = null;
        try {
            if (textView.getText() != null) {
                s = textView.getText().toString();
            }
        } catch (Throwable e) {
        }
        return s;
    }

    public String getTrackTitle() {
        return getStringFromTextView(titleView);
    }

    /**
     * Posted to the UI thread. State 2 makes the cue button blink, state 1 selects it, and any
     * other value does neither. It is skipped once the activity or button is gone.
     */
    public void cueStateListener(final int state) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && cueButton != null) {

                    if (state == 2) {
                        BlinkingCentral.blinkingCentral.registerClient(cueButton);
                    } else {
                        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
                    }

                    cueButton.setSelected(state == 1);
                }
            }
        });
    }

    /**
     * Posted to the UI thread and ignored after detach or once the spinner reference is cleared.
     */
    private void postAnalysisLoading(final int visibility) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && analysisLoadingProgressWheel != null) {
                    analysisLoadingProgressWheel.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Each entry of the peak array stands for 5 ms of track, so 36000 entries give 180000 ms, or
     * three minutes. An empty array leaves the duration unchanged.
     */
    public void peakChangedListener(int unused) {

        byte[] enveloppeArray = MixSession.getDjMixInstance().player().getPlayerPeakArray(PlayerIdx, 0);

        if (enveloppeArray.length > 0) {
            peakView.preLoadPeakPoints(enveloppeArray, true);
            totalSongDuration = enveloppeArray.length * 5;
            stripSearch.setTrackDuration(totalSongDuration);
        }
    }

    /**
     * On success (ok >= 1) both analyser registrations are dropped, the spinner is hidden and the
     * detected key is stored in the current media info and shown with a note sign. Any lower value
     * changes nothing.
     */
    public void analysisDone(int ok) {

        if (isBeingDestroyed() || isRemoving()) {
            return;
        }

        if (ok >= 1) {
            MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, PlayerFragment.this);
            MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerFragment.this);

            //first we hide the shown loading icon
            if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
                postAnalysisLoading(View.GONE);
            }

            // The analyser exposes the key of its latest analysis, which is read here for this
            // deck.
            final String currentKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();

            if (mCurrentMediaInfo != null) {
                mCurrentMediaInfo.Key = currentKey;
            }

            // Views must be touched on the main thread, so when the callback arrives on another
            // thread the label update is posted through mainThreadHandler.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                mainThreadHandler.post(new Runnable() {
                    public void run() {

                        if (!TextUtils.isEmpty(currentKey)) {

                            mKeyTextView.setText("\u266A" + currentKey);
                        } else {

                            mKeyTextView.setText("");
                        }
                    }
                });
            } else {

                if (!TextUtils.isEmpty(currentKey)) {

                    mKeyTextView.setText("\u266A" + currentKey);
                } else {

                    mKeyTextView.setText("");
                }
            }
        }
    }

    /**
     * Track length in ms as last set by loading, peak changes or fillViewsWithMediaInfo; 0 when
     * the deck is empty.
     */
    public double getSongDuration() {
        return totalSongDuration;
    }

    /**
     * The first progress callback hides the spinner. Each call redraws the peaks from the partial
     * analysis, passing false where peakChangedListener passes true.
     */
    public void analysisRunning(double position) {

        if (analysisLoadingProgressWheel != null) {
            //first we hide the shown loading icon
            if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
                postAnalysisLoading(View.GONE);
            }

            byte[] peaksArray = MixSession.getDjMixInstance().analyser().getAnalysedPeakArray(0);

            peakView.preLoadPeakPoints(peaksArray, false);
        }
    }

    /**
     * Results are matched to this deck by request code. An empty result clears the shared
     * collection state; otherwise the state is kept and the track is taken only on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PlayerIdx && data != null && data.getIntExtra("playerIdx", PlayerIdx) != PlayerIdx) {

            // The collection's controller may load on the other deck: the result goes to the deck
            // it names
            int deck = data.getIntExtra("playerIdx", PlayerIdx);
            // The deck number is also passed as the request code, so the target fragment passes
            // its own requestCode check.
            getFragmentManager().findFragmentByTag("deck" + deck).onActivityResult(deck, resultCode, data);
        } else if (requestCode == PlayerIdx) {

            if (data != null) {

                fragmentState = data.getParcelableExtra(CollectionActivity.FRAGMENT_STATE_KEY);
                sFragmentClassName = data.getStringExtra(CollectionActivity.FRAGMENT_CLASS_KEY);

                if (resultCode == Activity.RESULT_OK) {

                    mSelectedMediaInfo = data.getParcelableExtra(CollectionActivity.MEDIA_INFO_KEY);
                }

                // Without an engine the selection stays pending; modeHasChanged later calls
                // loadSelectedTrackIfAny.
                if (MixSession.getDjMixInstance() != null) {

                    loadSelectedTrackIfAny();
                }
            } else {

                fragmentState = null;
            }
        }
    }

    /**
     * Drops the selection if it has the same unique id as the loaded track. With "track_security"
     * on and the deck playing it asks first: the positive button loads, anything else drops the
     * selection. Otherwise it loads at once.
     */
    private void loadSelectedTrackIfAny() {

        if (mSelectedMediaInfo != null) {

            if (mCurrentMediaInfo != null && TextUtils.equals(mSelectedMediaInfo.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {

                // Deleting current selected stuff
                mSelectedMediaInfo = null;
            } else {

                boolean automixStarted = ((CrossDJApplication) getActivity().getApplication()).automixEngine.isAutomixStarted();

                if (sharedPrefs.getBoolean("track_security", false) && isPlaying) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    loadSelectedMedia(null, false);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                default:
                                    mSelectedMediaInfo = null;
                                    break;
                            }
                        }
                    };

                    alertDialog.setMessage(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player)
                            .setPositiveButton(R.string.load_anyway, dialogClickListener)
                            .setNegativeButton(R.string.don_t_load, dialogClickListener).show();
                } else {

                    loadSelectedMedia(null, false);
                }

                // AlertDialog.show returns at once, so automix restarts here before the user
                // answers the dialog.
                if (automixStarted) {

                    ((CrossDJActivity) getActivity()).startAutomix();
                }
            }
        }
    }

    /**
     * Automix supplies its own loading delegate and asks for the position to be reset if the track
     * is already loaded.
     */
    public void loadSelectedMediaFromAutomix(MediaInfo mediaInfo, MixMediaLoader.LoadingDelegate loadingDelegate) {

        mSelectedMediaInfo = mediaInfo;

        loadSelectedMedia(loadingDelegate, true);
    }

    /**
     * Resets the deck views, makes the selection current, registers for analysis, pauses the deck
     * and asks the loader to load. mSelectedMediaInfo must be non-null, because its duration is
     * read without a check.
     */
    private void loadSelectedMedia(MixMediaLoader.LoadingDelegate loadingDelegate, boolean shouldResetPositionIfLoaded) {

        manageTopBarInfoVisibility(mSelectedMediaInfo);
        peakView.resetPeak();

        // Current from here on, so positionListener and the label code use the new track while it
        // loads.
        mCurrentMediaInfo = mSelectedMediaInfo;
        mKeyTextView.setText("");

        if (mSelectedMediaInfo != null) {

            titleView.setText(mSelectedMediaInfo.title);
            artistView.setText(mSelectedMediaInfo.artist);
        } else {

            titleView.setText("");
            artistView.setText("");
        }

        durationView.setText("");
        updateSyncButton(0.0);

        stripSearch.resetLocatorsAndLoops();
        // Seeds the strip scale with the library duration until peakChangedListener supplies one
        // from the peaks.
        totalSongDuration = mSelectedMediaInfo.durationMs;
        stripSearch.setTrackDuration(totalSongDuration);

        //register to the analyser to follow the analysis progress and its end
        registerToAnalyser();

        //set player pause
        MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, IMixPlayer.PlayerState.PAUSE);
        MixSession.getDjMixInstance().mediaLoader().loadMedia(mSelectedMediaInfo, PlayerIdx, loadingDelegate, shouldResetPositionIfLoaded);

        // Cleared so the same selection is not loaded again by the next modeHasChanged.
        mSelectedMediaInfo = null;
    }

    /**
     * Removes earlier analyser registrations so callbacks are not doubled, shows the spinner, then
     * listens for progress and the end without a deck index; analysisDone removes them after
     * success.
     */
    private void registerToAnalyser() {

        MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, PlayerFragment.this);
        MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerFragment.this);
        analysisLoadingProgressWheel.setVisibility(View.VISIBLE);

        MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisRunning", PlayerFragment.this);
        MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", PlayerFragment.this);
    }

    /**
     * Ignored while the deck is empty. Each update feeds the end warning, the duration label and
     * the strip progress in ms.
     */
    public void positionListener(double positionMs) {

        if (mCurrentMediaInfo != null) {

            currentPositionMs = positionMs;

            // Remaining time uses the media info duration; e.g. 200000 ms minus position 175000
            // gives 25000, under the 30000 default, so the warning starts.
            long remainingTime = (long) (mCurrentMediaInfo.durationMs - currentPositionMs);

            // With no known duration the warning is not checked.
            if (totalSongDuration > 1.0) {

                checkEndWarning(remainingTime);
            }

            final String timeStr = manageSongElapsedDuration((long) currentPositionMs);

            // A post happens only when the displayed text changes, so most position updates post
            // nothing.
            if (!timeStr.equals(durationView.getText().toString()) && currentPositionMs > 0) {

                mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (durationView != null) {
                            durationView.setText(timeStr);
                        }
                    }
                });
            }

            stripSearch.setProgress((int) positionMs);
        }
    }

    /**
     * Registers the blink only when entering the warning zone and unregisters only when leaving
     * it, for example after seeking back.
     */
    private void checkEndWarning(long remainingTime) {

        if (!isInEndWarning && remainingTime <= endWarningTime) {

            isInEndWarning = true;
            BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);

        } else if (isInEndWarning && remainingTime > endWarningTime) {

            isInEndWarning = false;
            BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        }
    }

    /**
     * Recomputes the displayed BPM when the pitch changes, e.g. 120 * 0.98 = 117.6; nothing is
     * shown while the BPM is unknown.
     */
    public void pitchListener(double pitch) {

        pitchFactor = pitch;

        if (currentBpm != 0) {

            double pitchedBpm = currentBpm * pitchFactor;
            updateSyncButton(pitchedBpm);
        }
    }

    /**
     * Forgets the grid BPM and blanks the sync button text.
     */
    public void resetBpm() {

        currentBpm = 0;
        updateSyncButton(0);
    }

    public boolean isPlaying() {

        return isPlaying;
    }

    public boolean isBeingDestroyed() {

        return mDestroying;
    }

    /**
     * Blinks the duration label: on fades to red over 200 ms, off fades back, and finishTransition
     * snaps to transparent. It relies on constructEndWarningDrawable having set the
     * TransitionDrawable background.
     */
    private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {

        public void doBlink(boolean onState) {
            if (durationView != null) {
                if (onState) {
                    ((TransitionDrawable) durationView.getBackground()).startTransition(200);
                } else {
                    ((TransitionDrawable) durationView.getBackground()).reverseTransition(200);
                }
            }
        }

        @Override
        public void finishTransition() {
            ((TransitionDrawable) durationView.getBackground()).resetTransition();
        }
    };

    /**
     * Posted because engine callbacks call it. English symbols force a '.' decimal point and the
     * pattern keeps one decimal, so 133.333 shows as "133.3". Zero or negative blanks the text.
     */
    public void updateSyncButton(final double bpmToDisplay) {

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (syncButton != null) {

                    if (bpmToDisplay > 0) {

                        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                        decimalFormat.applyPattern("#0.0");
                        decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
                        syncButton.setTextToDisplay(decimalFormat.format(bpmToDisplay) + "");
                    } else {

                        syncButton.setTextToDisplay("");
                    }
                }
            }
        });
    }

    /**
     * MV_View methods: the fragment accepts no listeners and reports 0 for any parameter name.
     */
    @Override
    public boolean addListener(Listener listener, String paramName) {
        return false;
    }

    @Override
    public boolean removeListener() {
        return false;
    }

    @Override
    public float getParameter(String paramName) {
        return 0;
    }

    /**
     * Also called directly from computePlayerIndex and onViewCreated to apply stored values.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {

        if (key.equals("warning_time")) {
            endWarningTime = sharedPreferences.getInt("warning_time", 30000);
            // The threshold change is applied at once against the current position, using
            // totalSongDuration rather than the media info duration.
            if (totalSongDuration > 1.0) {

                double remainingTime = totalSongDuration - currentPositionMs;

                checkEndWarning((long) remainingTime);
            }
        }

        // Only this deck's sampler bank key updates the label, and only where the label exists.
        if (key.equals("samplerBank" + PlayerIdx) && sampleBankInfo != null ) {
            sampleBankInfo.setText(sharedPreferences.getString("samplerBank" + PlayerIdx, ""));
        }
    }

    /**
     * Stores the grid BPM before pitch. A value of 0 leaves the sync text as it was; resetBpm
     * blanks it.
     */
    public void bpmListener(double value) {

        currentBpm = (float) value;
        // An open grid editor shows the new BPM
        if (mPlayerArea != null && mPlayerArea.findViewById(R.id.edit_beatgrid_btn).isSelected())
            ((WaveformLayout) mPlayerArea.findViewById(R.id.waveformLayout)).manageBeatgridEdition(true, currentBpm, downBeat);

        if (currentBpm != 0) {

            updateSyncButton(currentBpm * pitchFactor);
        }
    }

    /**
     * Stored for the beatgrid editor, which receives it with the BPM.
     */
    public void masterBeatListener(double value) {

        downBeat = value;
    }

    /**
     * Scratch start and stop need no handling here.
     */
    public void onJogScratchEvent(boolean hasStartedScratch, int playerIdx) {

    }

    /**
     * Scratching an empty deck opens the collection, like tapping play on it.
     */
    @Override
    public void onJogScratchEmptyDeck(int playerIdx) {

        displayCollection();
    }

    /**
     * Before the session mode changes, drops both the pending and the current track and every
     * engine registration, including the media loader's; modeHasChanged rebuilds them.
     */
    @Override
    public void modeWillChange() {

        mSelectedMediaInfo = null;
        mCurrentMediaInfo = null;
        unRegisterNativeListeners();
        MixSession.getDjMixInstance().mediaLoader().unRegisterListener(this);
    }

    /**
     * After the mode change, re-registers with the engine, syncs the views with what the loader
     * holds and listens to the loader. It then loads any selection made while no engine was
     * available.
     */
    @Override
    public void modeHasChanged() {

        registerNativeListeners();

        // Views are refilled only when the loader's track differs by unique id from the one shown.
        if (!MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {

            final MediaInfo mediaInfoInLoader = MixSession.getDjMixInstance().mediaLoader().getMedia(PlayerIdx);
            if (mCurrentMediaInfo == null || !TextUtils.equals(mediaInfoInLoader.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {

                fillViewsWithMediaInfo(mediaInfoInLoader);
            }
        }

        MixSession.getDjMixInstance().mediaLoader().registerListener(this, false);

        // Runs last so the loader listener is in place before a pending load.
        loadSelectedTrackIfAny();
    }

    /**
     * Landscape switches the whole info and seek block, portrait only the seek block. The
     * empty-deck bar shows when there is no track.
     */
    private void manageTopBarInfoVisibility(MediaInfo mediaInfo) {

        if (getActivity() != null && mTopBarEmptyDeck != null) {

            final View viewToSwitch;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                viewToSwitch = layoutInfoAndStripSearch;
            } else {

                viewToSwitch = layoutStripSearch;
            }

            if (viewToSwitch != null) {

                if (mediaInfo == null) {

                    mTopBarEmptyDeck.setVisibility(View.VISIBLE);
                    viewToSwitch.setVisibility(View.GONE);
                } else {

                    mTopBarEmptyDeck.setVisibility(View.GONE);
                    viewToSwitch.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The button's selected state means the pitch view is showing. Deck 0 slides it out to the
     * left, any other deck to the right.
     */
    private void managePitchViewVisibility(View togglePitchBtn) {

        boolean isPitchViewVisible = togglePitchBtn.isSelected();

        int slideInAnimation;
        int slideOutAnimation;

        if (PlayerIdx == 0) {
            slideInAnimation = android.R.anim.slide_in_left;
            slideOutAnimation = R.anim.slide_out_left;
        } else {
            slideInAnimation = R.anim.slide_in_right;
            slideOutAnimation = android.R.anim.slide_out_right;
        }

        if (isPitchViewVisible) {
            mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), slideOutAnimation));
            mPitchView.setVisibility(View.GONE);
        } else {
            mPitchView.setVisibility(View.VISIBLE);
            mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), slideInAnimation));
        }

        togglePitchBtn.setSelected(!isPitchViewVisible);

    }

    /**
     * Label text: the zero time with no track, elapsed time in elapsed mode, otherwise "-" plus
     * the remaining time. For example, a 200000 ms track at 50000 ms shows "-" with 150000 ms
     * formatted.
     */
    private String manageSongElapsedDuration(long positionMs) {

        return mCurrentMediaInfo == null ? Utils.convertTimeToPresentableString(0, false)
                : shouldBeTimeElapsed ? Utils.convertTimeToPresentableString(positionMs, false)
                : "-" + Utils.convertTimeToPresentableString((long) mCurrentMediaInfo.durationMs - positionMs, false);
    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo mediaInfo) {
    }

    /**
     * Only events for this deck count; a failed load clears the deck views.
     */
    @Override
    public void onMediaLoaded(int deckIdx, MediaInfo mediaInfo, boolean loadSuccess) {
        if (deckIdx == PlayerIdx) {

            if (!loadSuccess) {

                fillViewsWithMediaInfo(null);
            } else {

                fillViewsWithMediaInfo(mediaInfo);
            }
        }
    }

    /**
     * Makes the given track current and refreshes every label. null empties the deck and restarts
     * the collection button blink.
     */
    private void fillViewsWithMediaInfo(MediaInfo mediaInfo) {

        mCurrentMediaInfo = mediaInfo;
        manageTopBarInfoVisibility(mCurrentMediaInfo);

        // The collection button blinks only while the deck is empty, inviting a track choice.
        if (mCurrentMediaInfo == null) {

            BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);

        } else {

            BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
        }

        if (mCurrentMediaInfo == null) {

            durationView.setText("");
            titleView.setText("");
            artistView.setText("");
            mKeyTextView.setText("");
            stripSearch.setTrackDuration(0.0d);
            totalSongDuration = 0;
        } else {

            durationView.setText(manageSongElapsedDuration(0));
            titleView.setText(mCurrentMediaInfo.title);
            artistView.setText(mCurrentMediaInfo.artist);

            if (!TextUtils.isEmpty(mCurrentMediaInfo.Key)) {

                mKeyTextView.setText("\u266A" + mCurrentMediaInfo.Key);
            } else {

                mKeyTextView.setText("");
            }

            // With no engine the strip scale and duration are zeroed.
            if (MixSession.getDjMixInstance() == null) {

                stripSearch.setTrackDuration(0.0d);
                totalSongDuration = 0;
            } else if (MixSession.getDjMixInstance().mediaLoader().isRunningAnalysis()) {

                // While an analysis runs the library duration is used; otherwise the duration
                // already set is kept until peakChangedListener updates it.
                stripSearch.setTrackDuration(mCurrentMediaInfo.durationMs);
                totalSongDuration = mCurrentMediaInfo.durationMs;
            }
        }
    }
}// eo class
