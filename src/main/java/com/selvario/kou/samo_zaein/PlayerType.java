/*
 * Lists the ways playback can run; streaming is the only one.
 */
package com.selvario.kou.samo_zaein;

/**
 * How AudioService plays a track. STREAM (ordinal 0, the PLAYER_TYPE extra the screens send)
 * plays it from its source as it arrives.
 */
public enum PlayerType {
    STREAM
}
