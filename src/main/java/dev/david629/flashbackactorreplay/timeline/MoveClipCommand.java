package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/**
 * Shifts a clip to a new start tick, keeping its duration and source in-point.
 */
public record MoveClipCommand(UUID clipId, long newStartTick) implements TimelineCommand {
    public MoveClipCommand {
        Objects.requireNonNull(clipId, "clipId");
        if (newStartTick < 0L) {
            throw new TimelineEditException("Move target tick is negative");
        }
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        TimelineClip clip = document.requireClip(clipId);
        // For example, [100, 200) moved to 500 becomes [500, 600); an overflowing end throws
        // instead of wrapping.
        long newEnd = TimelineRules.addExact(newStartTick, clip.durationTicks(), "Moved clip end");
        return document.replace(clip.withTiming(newStartTick, newEnd, clip.sourceStartTick()));
    }
}
