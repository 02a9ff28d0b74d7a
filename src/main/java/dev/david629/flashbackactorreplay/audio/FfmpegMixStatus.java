/*
 * Outcome of a mix: SUCCESS, or the stage at which it stopped.
 */
package dev.david629.flashbackactorreplay.audio;

/**
 * Non-destructive FFmpeg operation outcome.
 */
public enum FfmpegMixStatus {
    SUCCESS,
    FFMPEG_UNAVAILABLE,
    INVALID_REQUEST,
    OUTPUT_ALREADY_EXISTS,
    PROCESS_FAILED,
    TIMEOUT,
    IO_ERROR
}
