/*
 * The lifecycle states of the playback service. CLOSED is final.
 */
package dev.david629.flashbackactorreplay.audio;

public enum PlaybackState {
    READY,
    PLAYING,
    PAUSED,
    FAILED,
    CLOSED
}
