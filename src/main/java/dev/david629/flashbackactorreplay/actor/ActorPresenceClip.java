package dev.david629.flashbackactorreplay.actor;

import java.util.Objects;
import java.util.UUID;

/** Controls whether an actor is present in the scene during its range. */
public record ActorPresenceClip(
        UUID clipId,
        UUID actorId,
        TickRange range,
        boolean visible) {
    public ActorPresenceClip {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(range, "range");
    }

    /**
     * A hidden clip is never present, even inside its range; the end tick itself is excluded.
     */
    public boolean isPresentAt(double officialReplayTick) {
        return visible && range.contains(officialReplayTick);
    }
}
