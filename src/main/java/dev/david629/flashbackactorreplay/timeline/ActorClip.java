/*
 * Record of one actor clip: the actor it plays, its span on the timeline, where playback starts in
 * the recording, and whether it is enabled. Edits produce new records through the copy methods.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/** Places an actor's recording lane in the timeline. */
public record ActorClip(
        UUID clipId,
        UUID actorId,
        long startTick,
        long endTickExclusive,
        long sourceStartTick,
        boolean enabled)
        implements TimelineClip {
    /**
     * Rejects null IDs and bad timing, so no copy method can produce an invalid clip.
     */
    public ActorClip {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(actorId, "actorId");
        TimelineRules.validateTiming(startTick, endTickExclusive, sourceStartTick);
    }

    @Override
    public ActorClip withTiming(long startTick, long endTickExclusive, long sourceStartTick) {
        return new ActorClip(clipId, actorId, startTick, endTickExclusive, sourceStartTick, enabled);
    }

    @Override
    public ActorClip withClipId(UUID clipId) {
        return new ActorClip(clipId, actorId, startTick, endTickExclusive, sourceStartTick, enabled);
    }
}
