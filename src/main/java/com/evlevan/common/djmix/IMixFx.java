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
     * @param fxIndex
     * @param x
     * @param y
     */
    abstract public void setFxParam(int fxIndex, double x, double y);

    /**
     * Enable or disable an FX
     * 
     * @param fxIndex
     */
    abstract public void activateFx(int fxIndex, boolean enable);

    abstract public boolean registerListener(int fxIndex, ListenableParam param,
            String LogTag, Object listener);


    /**
     * Takes fxIndex as well as the token, so unregistering is scoped per FX index just like
     * registerListener.
     */
    abstract public boolean unRegisterListener(int fxIndex, Object token);

}
