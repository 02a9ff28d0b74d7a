/*
 * The constructor checks only the new range itself; the check against the clip's bounds waits for
 * apply, which has the document.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/** Narrows a clip's timeline range, shifting its source in-point by the amount trimmed from the left. */
public record TrimClipCommand(UUID clipId, long newStartTick, long newEndTickExclusive)
        implements TimelineCommand {
    public TrimClipCommand {
        Objects.requireNonNull(clipId, "clipId");
        // Passes 0 as the source so that only the new start and end are checked here.
        TimelineRules.validateTiming(newStartTick, newEndTickExclusive, 0L);
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        TimelineClip clip = document.requireClip(clipId);
        if (newStartTick < clip.startTick() || newEndTickExclusive > clip.endTickExclusive()) {
            throw new TimelineEditException("Trim must remain inside the current clip bounds");
        }
        // For example, [100, 200) with source 10 trimmed to [120, 180) loses 20 ticks on the left,
        // giving source 30.
        long trimmedFromLeft = newStartTick - clip.startTick();
        long sourceStart =
                TimelineRules.addExact(
                        clip.sourceStartTick(), trimmedFromLeft, "Trimmed source in-point");
        if (clip instanceof AudioClip audio) {
            long trimmedFromRight = audio.endTickExclusive() - newEndTickExclusive;
            // Each fade shrinks by the amount cut from its side, floored at 0; with fade-in 30 and
            // fade-out 15, that trim gives 10 and 0.
            long fadeIn = Math.max(0L, audio.fadeInTicks() - trimmedFromLeft);
            long fadeOut = Math.max(0L, audio.fadeOutTicks() - trimmedFromRight);
            return document.replace(
                    audio.withTimingAndFades(newStartTick, newEndTickExclusive, sourceStart, fadeIn, fadeOut));
        }
        return document.replace(clip.withTiming(newStartTick, newEndTickExclusive, sourceStart));
    }
}
