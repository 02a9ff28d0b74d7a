package dev.david629.flashbackactorreplay.audio;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Immutable runtime request for an automated FFmpeg audio mix.
 *
 * @param officialVideo original video, which will never be modified
 * @param clips ordered external actor audio clips
 * @param includeOriginalAudio whether to mix the official first audio stream
 */
public record FfmpegMixRequest(
        Path officialVideo,
        List<AudioMixClip> clips,
        boolean includeOriginalAudio
) {

    public FfmpegMixRequest {
        Objects.requireNonNull(officialVideo, "officialVideo");
        Objects.requireNonNull(clips, "clips");
        // Normalizing here means the builder derives its output path from, and compares against,
        // the same normalized form.
        officialVideo = officialVideo.toAbsolutePath().normalize();
        // The copy is unmodifiable, so later changes to the caller's list never reach the request.
        // The filter indices in the builder follow this order.
        clips = List.copyOf(clips);
        if (clips.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one external audio clip is required"
            );
        }
        if (clips.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException(
                    "Audio clips must not contain null values"
            );
        }
    }
}
