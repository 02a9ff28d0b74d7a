/*
 * Stores one actor's recorded frames over a tick range and returns that actor's state at any
 * fractional replay tick. The constructor checks that frames are ordered and inside the range, and
 * sample relies on both for its clamping and binary search.
 */
package dev.david629.flashbackactorreplay.actor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Recorded actions owned by one actor. */
public record ActorActionClip(UUID clipId, UUID actorId, TickRange range,
        List<ActorFrame> frames) {
    public ActorActionClip {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(range, "range");
        frames = List.copyOf(Objects.requireNonNull(frames, "frames"));
        if (frames.isEmpty()) {
            throw new IllegalArgumentException(
                    "an action clip needs at least one frame");
        }
        // Starting at -1 lets a first frame at tick 0 pass the strictly-increasing check, since
        // frame ticks are never negative.
        long previousTick = -1L;
        for (ActorFrame frame : frames) {
            if (frame.tick() <= previousTick) {
                throw new IllegalArgumentException(
                        "action frames must have strictly increasing ticks");
            }
            if (frame.tick() < range.startInclusive()
                    || frame.tick() >= range.endExclusive()) {
                throw new IllegalArgumentException(
                        "action frame lies outside its clip range");
            }
            previousTick = frame.tick();
        }
    }

    /**
     * A tick outside the clip range gives empty. Inside the range but before the first frame or
     * after the last, the nearest end frame is held as is, not extrapolated.
     */
    public Optional<ActorFrame> sample(double officialReplayTick) {
        if (!range.contains(officialReplayTick)) return Optional.empty();
        if (officialReplayTick <= frames.getFirst().tick()) {
            return Optional.of(frames.getFirst());
        }
        if (officialReplayTick >= frames.getLast().tick()) {
            return Optional.of(frames.getLast());
        }
        // The loop keeps frames[low].tick <= tick < frames[high].tick, which the clamps above
        // guarantee at the start. For example, with ticks 10, 20 and 30 and a sample at 24.5, it
        // ends with low=1 and high=2, and interpolation uses alpha 0.45.
        int low = 0;
        int high = frames.size() - 1;
        while (low + 1 < high) {
            int middle = (low + high) >>> 1;
            if (frames.get(middle).tick() <= officialReplayTick) low = middle; else high = middle;
        }
        return Optional.of(ActorFrame.interpolate(frames.get(low), frames.get(high),
                officialReplayTick));
    }
}
