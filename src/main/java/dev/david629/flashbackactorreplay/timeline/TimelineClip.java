package dev.david629.flashbackactorreplay.timeline;

import java.util.UUID;

/**
 * A placed lane segment. Actor lanes reference a recorded actor and audio lanes reference a source
 * asset. Ticks form a half-open interval [start, end) so durations have no fencepost error.
 */
public sealed interface TimelineClip
        permits ActorClip, ActorPresenceTimelineClip, AudioClip {
    UUID clipId();

    long startTick();

    long endTickExclusive();

    long sourceStartTick();

    boolean enabled();

    TimelineClip withTiming(long startTick, long endTickExclusive, long sourceStartTick);

    TimelineClip withClipId(UUID clipId);

    /**
     * Always positive, because every permitted clip requires end after start. For example, [10,
     * 15) is 5 ticks.
     */
    default long durationTicks() {
        return endTickExclusive() - startTick();
    }
}
