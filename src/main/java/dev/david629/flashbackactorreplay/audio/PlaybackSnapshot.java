/*
 * A point-in-time view of state, position, speed and last error, as returned by the playback
 * service.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Objects;

public record PlaybackSnapshot(
        PlaybackState state,
        double positionSeconds,
        double speed,
        String error) {
    public PlaybackSnapshot {
        Objects.requireNonNull(state, "state");
        // A null error becomes "", and an empty error means that none has been recorded.
        error = Objects.requireNonNullElse(error, "");
    }
}
