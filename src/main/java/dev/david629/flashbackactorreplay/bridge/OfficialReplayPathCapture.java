/*
 * Holds one replay path shared across the process: capture stores its absolute, normalized form
 * and ignores null, current reads it, and clear empties it. A later capture replaces an earlier
 * one, and the AtomicReference lets these calls come from different threads.
 */
package dev.david629.flashbackactorreplay.bridge;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class OfficialReplayPathCapture {
    private static final AtomicReference<Path> PENDING = new AtomicReference<>();

    private OfficialReplayPathCapture() {}

    public static void capture(Path replay) {
        if (replay != null) {
            PENDING.set(replay.toAbsolutePath().normalize());
        }
    }

    public static Optional<Path> current() {
        return Optional.ofNullable(PENDING.get());
    }

    public static void clear() {
        PENDING.set(null);
    }
}
