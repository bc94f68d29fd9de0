/*
 * Stand-in for the native engine's effects: one effect slot per deck. It processes no audio; it
 * keeps the selected effect, its XY values and whether it is on, and calls the listeners back.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixFx;

/**
 * Listener ids are deck times 100 plus the parameter's ordinal, so unRegisterListener drops one
 * deck's listeners by that deck's 0..99 range. Registering sends the deck's current value at once,
 * XY as two values.
 */
public class DjMixFx implements IMixFx {

    private static final String[] FX_LIST = {"Low-Pass", "Bi-Filter", "Hi-Pass", "Delay", "Echo", "Brake", "Roll",
            "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss"};

    private final DjMixListeners listeners = new DjMixListeners();
    public final int[] selectedFx = new int[2];
    public final boolean[] enabled = new boolean[2];
    public final double[] x = {0.5, 0.5};
    public final double[] y = {0.5, 0.5};

    @Override
    public String[] getFxList() {
        return FX_LIST.clone();
    }

    @Override
    public void selectFx(int deck, int fxIndex) {
        selectedFx[deck] = fxIndex;
        listeners.fire(deck * 100 + ListenableParam.SELECTED_FX.ordinal(), fxIndex);
    }

    @Override
    public void setFxParam(int deck, double x, double y) {
        this.x[deck] = x;
        this.y[deck] = y;
        listeners.fire(deck * 100 + ListenableParam.XY.ordinal(), x, y);
    }

    @Override
    public void activateFx(int deck, boolean enable) {
        enabled[deck] = enable;
        listeners.fire(deck * 100 + ListenableParam.FX_ENABLED.ordinal(), enable ? 1 : 0);
    }

    @Override
    public boolean registerListener(int deck, ListenableParam param, String logTag, Object listener) {
        int id = deck * 100 + param.ordinal();
        switch (param) {
            case XY:
                return listeners.add(id, logTag, listener, 2, x[deck], y[deck]);
            case SELECTED_FX:
                return listeners.add(id, logTag, listener, 1, selectedFx[deck]);
            default:
                return listeners.add(id, logTag, listener, 1, enabled[deck] ? 1 : 0);
        }
    }

    @Override
    public boolean unRegisterListener(int deck, Object token) {
        return listeners.remove(token, deck * 100, deck * 100 + 99);
    }
}
