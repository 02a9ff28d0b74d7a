/*
 * Record placing an actor's presence on the canvas, with the same fields, validation and copy
 * methods as the actor recording clip. Trim, split, move and source-offset commands handle it
 * through the shared clip interface.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/** Places actor presence on the editor canvas. */
public record ActorPresenceTimelineClip(
        UUID clipId,
        UUID actorId,
        long startTick,
        long endTickExclusive,
        long sourceStartTick,
        boolean enabled)
        implements TimelineClip {
    /**
     * Every instance must pass timing validation, so a presence clip always lasts at least one
     * tick.
     */
    public ActorPresenceTimelineClip {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(actorId, "actorId");
        TimelineRules.validateTiming(startTick, endTickExclusive, sourceStartTick);
    }

    @Override
    public ActorPresenceTimelineClip withTiming(
            long startTick, long endTickExclusive, long sourceStartTick) {
        return new ActorPresenceTimelineClip(
                clipId, actorId, startTick, endTickExclusive, sourceStartTick, enabled);
    }

    /**
     * A split uses this to give the right half its own ID; all other fields carry over.
     */
    @Override
    public ActorPresenceTimelineClip withClipId(UUID clipId) {
        return new ActorPresenceTimelineClip(
                clipId, actorId, startTick, endTickExclusive, sourceStartTick, enabled);
    }
}
