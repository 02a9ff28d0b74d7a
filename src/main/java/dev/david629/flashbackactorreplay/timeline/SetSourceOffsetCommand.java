package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/**
 * Changes where in the source a clip begins, leaving its timeline position and length unchanged.
 */
public record SetSourceOffsetCommand(UUID clipId, long sourceStartTick) implements TimelineCommand {
    public SetSourceOffsetCommand {
        Objects.requireNonNull(clipId, "clipId");
        if (sourceStartTick < 0L) {
            throw new TimelineEditException("Source offset is negative");
        }
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        // Throws for an unknown ID; audio clips keep their gain, mute and fades through
        // withTiming.
        TimelineClip clip = document.requireClip(clipId);
        return document.replace(
                clip.withTiming(clip.startTick(), clip.endTickExclusive(), sourceStartTick));
    }
}
