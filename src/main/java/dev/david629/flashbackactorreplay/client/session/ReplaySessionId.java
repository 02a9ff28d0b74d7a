/*
 * Immutable id that pairs a replay UUID with a positive sequence and replay-server generation; the
 * compact constructor validates these values.
 */
package dev.david629.flashbackactorreplay.client.session;

import java.util.Objects;
import java.util.UUID;

/** Immutable binding between a client replay generation and its server counterpart. */
public record ReplaySessionId(
    UUID value,
    long sequence,
    long replayServerGeneration,
    int replayServerIdentityHash
) {
    public ReplaySessionId {
        Objects.requireNonNull(value, "value");
        // replayServerIdentityHash is not checked, so zero and negative values are accepted.
        if (sequence <= 0L) throw new IllegalArgumentException("sequence must be positive");
        if (replayServerGeneration <= 0L) {
            throw new IllegalArgumentException("replayServerGeneration must be positive");
        }
    }

    /**
     * Prints only the UUID, so ids that differ in the other fields print the same.
     */
    @Override
    public String toString() { return value.toString(); }
}
