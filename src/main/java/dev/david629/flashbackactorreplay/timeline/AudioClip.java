/*
 * Record of an audio clip: the asset, its placement and source in-point, plus gain, mute, enabled
 * flag and fade lengths in ticks. Construction checks timing, then gain, then fades, so every
 * instance is valid. Trim and split adjust the fades together with the timing through
 * withTimingAndFades.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

/** Places an audio asset on the composition timeline with mix properties. */
public record AudioClip(
        UUID clipId,
        UUID audioId,
        long startTick,
        long endTickExclusive,
        long sourceStartTick,
        double gain,
        boolean muted,
        boolean enabled,
        long fadeInTicks,
        long fadeOutTicks)
        implements TimelineClip {
    public AudioClip {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(audioId, "audioId");
        TimelineRules.validateTiming(startTick, endTickExclusive, sourceStartTick);
        // Allows gain 0 through 4 inclusive; the finiteness test rejects NaN, which every
        // comparison would let pass.
        if (!Double.isFinite(gain) || gain < 0.0D || gain > 4.0D) {
            throw new TimelineEditException("Audio gain must be finite and within 0..4");
        }
        // Runs after timing validation, so the duration passed here is at least 1.
        validateFades(endTickExclusive - startTick, fadeInTicks, fadeOutTicks);
    }

    @Override
    public AudioClip withTiming(long startTick, long endTickExclusive, long sourceStartTick) {
        return new AudioClip(clipId, audioId, startTick, endTickExclusive, sourceStartTick,
                gain, muted, enabled, fadeInTicks, fadeOutTicks);
    }

    @Override
    public AudioClip withClipId(UUID clipId) {
        return new AudioClip(clipId, audioId, startTick, endTickExclusive, sourceStartTick,
                gain, muted, enabled, fadeInTicks, fadeOutTicks);
    }

    /**
     * withTiming keeps the old fades, which the constructor rejects if they exceed a shorter span;
     * this variant sets the new timing and the new fades in one construction.
     */
    AudioClip withTimingAndFades(
            long startTick, long endTickExclusive, long sourceStartTick, long fadeInTicks, long fadeOutTicks) {
        return new AudioClip(clipId, audioId, startTick, endTickExclusive, sourceStartTick,
                gain, muted, enabled, fadeInTicks, fadeOutTicks);
    }

    private static void validateFades(long duration, long fadeInTicks, long fadeOutTicks) {
        if (fadeInTicks < 0L || fadeOutTicks < 0L) {
            throw new TimelineEditException("Audio fade duration is negative");
        }
        // Same as testing fadeIn + fadeOut > duration, but cannot overflow. For example, duration
        // 100, fade-in 60 and fade-out 50 gives 60 > 50, which is rejected.
        if (fadeInTicks > duration - fadeOutTicks) {
            throw new TimelineEditException("Combined audio fades exceed the clip duration");
        }
    }
}
