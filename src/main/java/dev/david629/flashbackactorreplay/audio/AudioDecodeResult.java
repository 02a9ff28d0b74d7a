/*
 * Carries the outcome of one decode: a status, PCM audio present exactly when the status is
 * SUCCESS, and a message that is never null. Callers build it only through success or failure,
 * both of which go through the private constructor that enforces the pairing.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Objects;
import java.util.Optional;

public final class AudioDecodeResult {
    private final AudioDecodeStatus status;
    private final PcmAudio audio;
    private final String message;

    private AudioDecodeResult(AudioDecodeStatus status, PcmAudio audio, String message) {
        this.status = Objects.requireNonNull(status, "status");
        this.audio = audio;
        this.message = Objects.requireNonNullElse(message, "");
        // Equality operators bind left to right, so this compares the success flag with audio
        // presence and throws when they disagree, e.g. SUCCESS with null audio.
        if (status == AudioDecodeStatus.SUCCESS != (audio != null)) {
            throw new IllegalArgumentException("Successful decode results must contain PCM, failures must not");
        }
    }

    public static AudioDecodeResult success(PcmAudio audio) {
        return new AudioDecodeResult(AudioDecodeStatus.SUCCESS, Objects.requireNonNull(audio, "audio"), "");
    }

    public static AudioDecodeResult failure(AudioDecodeStatus status, String message) {
        if (status == AudioDecodeStatus.SUCCESS) {
            throw new IllegalArgumentException("Use success() for successful decodes");
        }
        return new AudioDecodeResult(status, null, message);
    }

    public AudioDecodeStatus status() { return status; }
    public boolean successful() { return status == AudioDecodeStatus.SUCCESS; }
    public Optional<PcmAudio> audio() { return Optional.ofNullable(audio); }
    public String message() { return message; }
}
