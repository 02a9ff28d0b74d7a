/*
 * Records whether a playback call succeeded and why it failed, and always holds a non-null
 * message.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Objects;

public record PlaybackOperationResult(boolean successful, String message) {
    public PlaybackOperationResult {
        // A null message becomes "", so callers never need to check for null.
        message = Objects.requireNonNullElse(message, "");
    }

    public static PlaybackOperationResult success() {
        return new PlaybackOperationResult(true, "");
    }

    public static PlaybackOperationResult failure(String message) {
        return new PlaybackOperationResult(false, message);
    }
}
