package com.evlevan.common.djmix;

/**
 * The MIDI controllers' manager of the DJ session, which the session only hands out.
 */
public class DjMixMidiManager {
}
