/*
 * Cuts one clip into two adjacent clips. The left keeps the original ID and in-point; the right
 * gets the supplied ID and an in-point advanced by the left's length, so the source plays on
 * across the cut. Audio keeps the fade-in on the left and the fade-out on the right.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

public record SplitClipCommand(UUID clipId, long splitTick, UUID rightClipId)
        implements TimelineCommand {
    public SplitClipCommand {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(rightClipId, "rightClipId");
        if (clipId.equals(rightClipId)) {
            throw new TimelineEditException("Right split clip must use a new UUID");
        }
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        TimelineClip original = document.requireClip(clipId);
        // The bounds are strict because a cut at either edge would leave a zero-length half, which
        // timing validation rejects.
        if (splitTick <= original.startTick() || splitTick >= original.endTickExclusive()) {
            throw new TimelineEditException("Split tick must be inside the clip");
        }
        // For example, [100, 200) with source 10 split at 150 gives a left of [100, 150) from 10
        // and a right of [150, 200) from 60.
        long rightSourceStart =
                TimelineRules.addExact(
                        original.sourceStartTick(),
                        splitTick - original.startTick(),
                        "Split source in-point");
        TimelineClip left;
        TimelineClip right;
        if (original instanceof AudioClip audio) {
            long leftDuration = splitTick - audio.startTick();
            long rightDuration = audio.endTickExclusive() - splitTick;
            left =
                    audio.withTimingAndFades(
                            audio.startTick(),
                            splitTick,
                            audio.sourceStartTick(),
                            Math.min(audio.fadeInTicks(), leftDuration),
                            0L);
            right =
                    audio.withTimingAndFades(
                                    splitTick,
                                    audio.endTickExclusive(),
                                    rightSourceStart,
                                    0L,
                                    Math.min(audio.fadeOutTicks(), rightDuration))
                            .withClipId(rightClipId);
        } else {
            left = original.withTiming(original.startTick(), splitTick, original.sourceStartTick());
            right =
                    original.withTiming(splitTick, original.endTickExclusive(), rightSourceStart)
                            .withClipId(rightClipId);
        }
        // Puts left in the original's slot and right directly after it.
        return document.replaceWithTwo(clipId, left, right);
    }
}
