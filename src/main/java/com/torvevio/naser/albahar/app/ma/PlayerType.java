/*
 * STREAM is the only constant, so the audio screen has a single way of playing.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
