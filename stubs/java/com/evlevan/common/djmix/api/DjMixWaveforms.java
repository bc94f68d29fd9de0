/*
 * Stand-in for the native engine's waveform module, which the app only hands out.
 */
package com.evlevan.common.djmix.api;

public class DjMixWaveforms {
}
