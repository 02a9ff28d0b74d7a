/*
 * The outcomes a decode result can carry: SUCCESS plus seven failure kinds.
 */
package dev.david629.flashbackactorreplay.audio;

public enum AudioDecodeStatus {
    SUCCESS,
    MISSING_FILE,
    UNSUPPORTED_FORMAT,
    FFMPEG_UNAVAILABLE,
    INVALID_AUDIO,
    PROCESS_FAILED,
    TIMEOUT,
    IO_ERROR
}
