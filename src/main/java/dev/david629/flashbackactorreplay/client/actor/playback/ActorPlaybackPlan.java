/*
 * Immutable result of one planner pass: the sampled partial tick, the export flag, and an
 * unmodifiable copy of the per-actor decisions; a non-finite tick is rejected.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import java.util.List;
import java.util.Objects;

public record ActorPlaybackPlan(double officialPartialTick,
                                boolean exporting,
                                List<ActorPlaybackDecision> actors) {
    public ActorPlaybackPlan {
        if (!Double.isFinite(officialPartialTick)) {
            throw new IllegalArgumentException("official partial tick must be finite");
        }
        actors = List.copyOf(Objects.requireNonNull(actors, "actors"));
    }
}
