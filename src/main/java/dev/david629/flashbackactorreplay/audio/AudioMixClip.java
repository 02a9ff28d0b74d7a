/*
 * Describes where and how one external audio source plays on a mixing timeline: gain, mute, trim
 * window, start offset and fades. All of these are checked when the record is built.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Objects;
import java.util.OptionalDouble;

/**
 * A source plus timeline-mixing settings. Empty trim duration means "to the end
 * of the file".
 */
public record AudioMixClip(
        ExternalAudioReference source,
        double volume,
        boolean muted,
        double trimStartSeconds,
        OptionalDouble trimDurationSeconds,
        double timelineOffsetSeconds,
        double fadeInSeconds,
        double fadeOutSeconds
) {
    public AudioMixClip {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(trimDurationSeconds, "trimDurationSeconds");
        // Volume must lie within 0 to 4, and every time field within 0 to 86,400 seconds (one
        // day); NaN and infinities always fail the finite check.
        requireFiniteRange(volume, 0.0, 4.0, "volume");
        requireFiniteRange(trimStartSeconds, 0.0, 24.0 * 60.0 * 60.0, "trimStartSeconds");
        requireFiniteRange(timelineOffsetSeconds, 0.0, 24.0 * 60.0 * 60.0, "timelineOffsetSeconds");
        requireFiniteRange(fadeInSeconds, 0.0, 24.0 * 60.0 * 60.0, "fadeInSeconds");
        requireFiniteRange(fadeOutSeconds, 0.0, 24.0 * 60.0 * 60.0, "fadeOutSeconds");
        if (trimDurationSeconds.isPresent()) {
            double duration = trimDurationSeconds.getAsDouble();
            // Math.ulp(1.0) is the lower bound, so a duration that is present must be strictly
            // positive.
            requireFiniteRange(duration, Math.ulp(1.0), 24.0 * 60.0 * 60.0, "trimDurationSeconds");
            // The 1e-9 slack absorbs rounding: fades of 0.1 and 0.2 on a 0.3-second clip add up to
            // slightly more than 0.3 as doubles, yet they still pass.
            if (fadeInSeconds + fadeOutSeconds > duration + 1.0e-9) {
                throw new IllegalArgumentException("Fade durations cannot exceed the trimmed clip duration");
            }
        } else if (fadeOutSeconds > 0) {
            throw new IllegalArgumentException("fadeOutSeconds requires a known trimDurationSeconds");
        }
    }

    /**
     * Whole file at volume 1.0, unmuted, with no trim, offset or fades; this is valid because the
     * fade-out is zero.
     */
    public static AudioMixClip fullFile(ExternalAudioReference source) {
        return new AudioMixClip(source, 1.0, false, 0.0, OptionalDouble.empty(), 0.0, 0.0, 0.0);
    }

    private static void requireFiniteRange(double value, double minimum, double maximum, String name) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
    }
}
