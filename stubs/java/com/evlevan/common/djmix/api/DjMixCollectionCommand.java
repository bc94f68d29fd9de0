/*
 * Stand-in for the native engine's controller commands (a MIDI or cover device browsing the
 * collection). send() is where such a device's command enters; the listeners get its value.
 */
package com.evlevan.common.djmix.api;

public class DjMixCollectionCommand {

    public enum ListenableParam {
        BROWSE, LOAD_IN_DECK, ENTER_BACK, CHANGE_TAB
    }

    private final DjMixListeners listeners = new DjMixListeners();

    public boolean registerListener(ListenableParam param, String tag, Object listener) {
        return listeners.add(param.ordinal(), tag, listener, 1);
    }

    public boolean unRegisterListener(Object token) {
        return listeners.remove(token);
    }

    /** A command from the controller */
    public void send(ListenableParam command, int value) {
        listeners.fireNow(command.ordinal(), value);
    }
}
