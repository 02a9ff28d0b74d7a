/*
 * Identifies one runtime actor by replay session, dimension text and actor UUID. The constructor
 * rejects nulls and a blank dimension, so lookups never use a partial key.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import java.util.Objects;
import java.util.UUID;

public record ActorRuntimeKey(UUID replaySessionId, String dimension, UUID actorId) {
    public ActorRuntimeKey {
        Objects.requireNonNull(replaySessionId, "replaySessionId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(actorId, "actorId");
        if (dimension.isBlank()) throw new IllegalArgumentException("dimension is blank");
    }
}
