package com.evlevan.common.djmix;

public interface IMixAnalyser {

    public enum ListenableParam {
        POSITION,
        END
    }

    public static final int ANALYSIS_FOR_COLLECTION=0;
    public static final int ANALYSIS_FOR_PLAYER=1;

    /**
     * Each flag is its own bit, so flags can be OR-ed into one mask for setAnalysisFlags; for
     * example analysePeak|analyseKey is 2|16 = 18.
     */
    static public final int analysePeak=1<<1;                    // Peak data analysis flag
    static public final int analyseGain=1<<3;                    // Gain information analysis flag
    static public final int analyseBeatGrid=1<<2;                // BeatGrid analysis flag
    static public final int analyseKey=1<<4;                     // Key analysis flag


    static public final int analyseSimpleMixableRanges=1<<6;


    public abstract void removeAnalysis(String mediaId);


    /**
     * Analyse the audio file specified by inputMediaPath.
     *
     * @param inputMediaPath the audio file to analyse
     * @param mediaId an id identifying the analysed media
     */
    abstract public void analyseTrack(String inputMediaPath, String mediaId);

    /**
     * Cancel the analysis for the given analysis mode.
     */
    abstract public void cancelAnalysis(int analysisMode);

    abstract public byte[] getAnalysedPeakArray(int channel);

    abstract public float getAnalysedBpm();


    abstract public double getAnalysedDownBeat();


    abstract public String getAnalysedKey();

    /**
     * onOff chooses whether the bits in analysisFlags are turned on or off for the given
     * analysisMode.
     */
    abstract public void setAnalysisFlags(int analysisMode,int analysisFlags,boolean onOff);


    abstract public boolean registerListener(int player,ListenableParam param,String LogTag,Object listener);

    abstract public boolean registerListener(ListenableParam param,String Tag,Object listener);

    abstract public boolean unRegisterListener(int player,Object token);

    abstract public boolean unRegisterListener(Object token);

}
