/*
 * Builds the pads in rows of four on inflation and maps each pad to an engine slot through
 * getSampleIndex for this side. Choosing a bank stores it per side, stops the side's voices and
 * loads each pad's file asynchronously; a pad stays empty until its load callback succeeds. Engine
 * listeners live only between modeHasChanged and modeWillChange: the first registers the banks,
 * voice and gain listeners and reloads the banks, the second drops them. A pad's playing state is
 * not set on a tap but from the engine's voice callback, which asks the sampler about every pad.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdjfree.R;

import java.io.File;
import java.util.List;

/**
 * The sampler pane of one deck's side: the sample banks, the pads of the chosen bank (loaded in
 * the side's pad slots of the engine) and the side's sampler volume. A pad plays and stops its
 * sample; in edit mode a pad switches its looping and the banks can be renamed and deleted; in
 * record mode the pads blink. Its edit and record controls report their taps to a listener (the
 * overlay, which keeps both sides' modes together) instead of switching themselves.
 */
public class SamplerView extends LinearLayout implements MixSession.ModeListener,
        DjMixSamplesManager.BanksListener, CrossSlider.OnCrossSliderChangeListener {

    public enum Control_Type {edit, record}

    public interface OnControlButtonSelectedListener {
        void onControlButtonSelected(SamplerView samplerView, TextView controlButton, Control_Type type);
    }

    private static final int PADS_PER_ROW = 4;

    private int mPlayerIdx;
    private TextView mEditButton;
    private TextView mRecordButton;
    private OnControlButtonSelectedListener mControlListener;
    private ListView mBankList;
    private SampleBankAdapter mBankAdapter;
    private CrossSlider mVolumeSlider;
    /**
     * Pad i plays engine slot getSampleIndex(mPlayerIdx, i).
     */
    private final PadButton[] mPads = new PadButton[DjMixSamplesManager.PADS_PER_BANK];
    /** The chosen bank, whose samples the pads hold; null for none */
    private String mBank;

    public SamplerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEditButton = (TextView) findViewById(R.id.samplerEditBtn);
        mRecordButton = (TextView) findViewById(R.id.samplerRecordBtn);
        // Neither control button toggles its own state; the listener decides and calls setEditMode
        // or setRecordMode.
        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlListener != null)
                    mControlListener.onControlButtonSelected(SamplerView.this, mEditButton, Control_Type.edit);
            }
        });
        mRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlListener != null)
                    mControlListener.onControlButtonSelected(SamplerView.this, mRecordButton, Control_Type.record);
            }
        });

        mBankAdapter = new SampleBankAdapter(getContext());
        mBankList = (ListView) findViewById(R.id.samplerBankList);
        mBankList.setAdapter(mBankAdapter);
        mBankList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mBankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectBank((String) mBankAdapter.getItem(position));
            }
        });

        mVolumeSlider = (CrossSlider) findViewById(R.id.samplerVolume);
        mVolumeSlider.setOnCrossSliderChangeListener(this);
        // true makes a double tap reset the volume to the top.
        mVolumeSlider.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(getContext(), mVolumeSlider, true));

        LinearLayout padsLayout = (LinearLayout) findViewById(R.id.samplerPads);
        LinearLayout row = null;
        for (int i = 0; i < mPads.length; i++) {
            // A new row starts every four pads, at 0, 4, 8 and so on. Each row has height 0 and
            // weight 1, so the rows share the height equally. The first pass always creates a row,
            // so row is never null when used.
            if (i % PADS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                padsLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            final int pad = i;
            mPads[i] = new PadButton(getContext());
            mPads[i].setTextColor(Color.WHITE);
            // Both TextView's and View's minimum sizes are cleared so the weights alone size the
            // pads.
            mPads[i].setMinWidth(0);
            mPads[i].setMinimumWidth(0);
            mPads[i].setMinHeight(0);
            mPads[i].setMinimumHeight(0);
            mPads[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPadClicked(pad);
                }
            });
            row.addView(mPads[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        for (PadButton pad : mPads)
            pad.setBackground(new SamplerPadDrawable(ThemeUtils.getPlayerColor(playerIdx)));
        mVolumeSlider.setPlayerIdx(playerIdx);
    }

    public void setOnControlButtonListener(OnControlButtonSelectedListener listener) {
        mControlListener = listener;
    }

    /** Edit mode: the banks show their rename and delete buttons, a pad tap switches its looping */
    public void setEditMode(boolean editMode) {
        mEditButton.setSelected(editMode);
        mBankAdapter.setEdited(editMode);
    }

    /** Record mode: the pads blink */
    public void setRecordMode(boolean recordMode) {
        mRecordButton.setSelected(recordMode);
        for (PadButton pad : mPads)
            pad.setBlink(recordMode);
    }

    /** While both sides show the sampler, the main screen's global volume stands for this side's */
    public void managePaneView(int paneMode) {
        // Pane mode 1 hides this side's volume; any other mode shows it.
        mVolumeSlider.setVisibility(paneMode == 1 ? GONE : VISIBLE);
    }

    private static DjMixSampler sampler() {
        return (DjMixSampler) MixSession.getDjMixInstance().sampler();
    }

    private static DjMixSamplesManager samplesManager() {
        // Both sides use samples manager 0, whatever mPlayerIdx is.
        return MixSession.getDjMixInstance().samplesManager(0);
    }

    private IMixMixer.Parameters gainParameter() {
        return mPlayerIdx == 0 ? IMixMixer.Parameters.SAMPLER_GAIN_A : IMixMixer.Parameters.SAMPLER_GAIN_B;
    }

    private void onPadClicked(int pad) {
        PadButton button = mPads[pad];
        int slot = DjMixSamplesManager.getSampleIndex(mPlayerIdx, pad);
        // In edit mode a tap only switches looping, even on an empty pad or during recording.
        if (mEditButton.isSelected()) {
            button.setLooping(!button.isLooping());
            sampler().setSampleLooping(mPlayerIdx, slot, button.isLooping());
        } else if (!button.isEmpty() && !mRecordButton.isSelected()) {
            // Only the engine is told here; the pad's playing look changes when
            // numVoiceSamplerListener reports back.
            if (button.isPlaying())
                sampler().stopSample(mPlayerIdx, slot);
            else
                sampler().playSample(mPlayerIdx, slot, button.isLooping());
        }
    }

    /** Loads a bank's samples in this side's pads, each pad empty until its sample is loaded */
    private void selectBank(String bank) {
        mBank = bank;
        // The key holds the side index, so each side keeps its own bank; commit writes it before
        // returning.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("samplerBank" + mPlayerIdx, bank).commit();
        // The side's voices stop before the pads change, so no sample from the old bank keeps
        // playing.
        sampler().stopAllVoices(mPlayerIdx);
        int position = mBankAdapter.getBankIndex(bank);
        if (position >= 0)
            mBankList.setItemChecked(position, true);
        else
            mBankList.clearChoices();
        // Without a bank, the array is all nulls and every pad is cleared.
        File[] files = bank != null ? samplesManager().getPads(bank) : new File[mPads.length];
        for (int i = 0; i < mPads.length; i++) {
            final PadButton pad = mPads[i];
            final File file = files[i];
            // Each pad is reset and marked empty right away; only a successful load callback marks
            // it filled. A pad without a file is given a null path.
            pad.resetPadState();
            pad.setEmpty(true);
            // The file name without a .wav ending in any case becomes the label, so "Kick.WAV"
            // shows as "Kick".
            pad.setText(file != null ? file.getName().replaceFirst("(?i)\\.wav$", "") : "");
            MixSession.getDjMixInstance().mediaLoader().loadSample(file != null ? file.getPath() : null, mPlayerIdx, i,
                    false, 0, new MixMediaLoader.LoadingDelegate() {
                        @Override
                        public void onPostExecuteOnUIThread(boolean loaded) {
                            pad.setEmpty(file == null || !loaded);
                        }
                    });
        }
    }

    /** Lists the banks again; the chosen (at first the stored) one stays if it is still there, else the first is chosen */
    private void refreshBanks() {
        // The first bank is the default, or null if there are none; the chosen name wins only if a
        // bank with that name is still listed.
        List<Pair<String, Boolean>> banks = samplesManager().getBanks();
        mBankAdapter.set(banks);
        String bank = banks.isEmpty() ? null : banks.get(0).first;
        // The bank in memory takes priority over the stored one, which is used only before any
        // bank has been chosen.
        String chosen = mBank != null ? mBank : PreferenceManager.getDefaultSharedPreferences(getContext()).getString("samplerBank" + mPlayerIdx, null);
        for (Pair<String, Boolean> pair : banks) {
            if (pair.first.equals(chosen))
                bank = chosen;
        }
        // selectBank runs even when the bank is unchanged, so the pads are reloaded and the voices
        // stopped every time.
        selectBank(bank);
    }

    /** Engine: the number of voices playing on this side's sampler; the pads show which */
    public void numVoiceSamplerListener(float[] indices, int tabSize) {
        // The arguments are not read; each pad asks the sampler whether its own slot is playing.
        for (int i = 0; i < mPads.length; i++)
            mPads[i].setPlaying(sampler().isSamplePlaying(mPlayerIdx, DjMixSamplesManager.getSampleIndex(mPlayerIdx, i)));
    }

    @Override
    public void onBankRenamed(String oldName, String newName) {
        mBankAdapter.renameBank(oldName, newName);
        // Reselecting under the new name stores that name and reloads the pads.
        if (oldName.equals(mBank))
            selectBank(newName);
    }

    @Override
    public void onBankDeleted(String name) {
        mBankAdapter.remove(name);
        // Deleting the chosen bank falls back to the stored bank or the first one.
        if (name.equals(mBank))
            refreshBanks();
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider verticalSlider, double progress_0_1) {
        // The slider's 0..1 value goes straight to this side's sampler gain.
        MixSession.getDjMixInstance().mixer().setMixerParameter(gainParameter(), progress_0_1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Engine listeners are registered in modeHasChanged, not here.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering sends modeWillChange while a mode is set, which drops the engine listeners
        MixSession.unRegisterModeListener(this);
    }

    private void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().sampler().unRegisterListener(mPlayerIdx, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mVolumeSlider);
        samplesManager().unRegisterBanksListener(this);
    }

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // The listener methods are named by string, so numVoiceSamplerListener and
        // CrossSlider.progressListener must keep those names and stay public.
        samplesManager().registerBanksListener(this);
        refreshBanks();
        MixSession.getDjMixInstance().sampler().registerListener(mPlayerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES,
                "numVoiceSamplerListener", this);
        MixSession.getDjMixInstance().mixer().registerListener(mPlayerIdx == 0 ? IMixMixer.ListenableParam.SAMPLER_GAINA
                : IMixMixer.ListenableParam.SAMPLER_GAINB, "progressListener", mVolumeSlider);
    }
}
