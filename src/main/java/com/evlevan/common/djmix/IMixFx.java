package com.evlevan.common.djmix;

public interface IMixFx {

    public enum ListenableParam {
        XY,
        SELECTED_FX,
        FX_ENABLED
    }

    abstract public String[] getFxList();

    /**
     * Select a new FX for one of the FX slots.
     * 
     * @param fxSlot The slot to set
     * @param fxIndex The new FX index
     */
    abstract public void selectFx(int fxSlot, int fxIndex);

    /**
     * Set an FX parameter.
     * 
     * @param fxSlot
     * @param x
     * @param y
     */
    abstract public void setFxParam(int fxSlot, double x, double y);

    /**
     * Enable or disable an FX
     * 
     * @param fxSlot
     */
    abstract public void activateFx(int fxSlot, boolean enable);

    abstract public boolean registerListener(int fxSlot, ListenableParam param,
            String LogTag, Object listener);


    /**
     * Takes fxSlot as well as the token, so unregistering is scoped per FX slot just like
     * registerListener.
     */
    abstract public boolean unRegisterListener(int fxSlot, Object token);

}
