package dev.david629.flashbackactorreplay.audio;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed result of a non-destructive FFmpeg mix operation.
 */
public final class FfmpegMixResult {

    private final FfmpegMixStatus status;
    private final Path output;
    private final String message;

    private FfmpegMixResult(
            FfmpegMixStatus status,
            Path output,
            String message
    ) {
        this.status = Objects.requireNonNull(status, "status");
        // Output is null only for failures raised before the output path could be derived, such as
        // a video name with no extension.
        this.output = output == null
                ? null
                : output.toAbsolutePath().normalize();
        // A null message becomes the empty string, so message() never returns null.
        this.message = Objects.requireNonNullElse(message, "");
    }

    /**
     * Creates a successful result.
     *
     * @param output mixed non-destructive output
     * @return success result containing the companion path
     */
    public static FfmpegMixResult success(Path output) {
        return new FfmpegMixResult(
                FfmpegMixStatus.SUCCESS,
                Objects.requireNonNull(output, "output"),
                ""
        );
    }

    /**
     * Creates a failed result.
     *
     * @param status failure category
     * @param output intended output, if already known
     * @param message operator diagnostic
     * @return detailed failure result
     */
    public static FfmpegMixResult failure(
            FfmpegMixStatus status,
            Path output,
            String message
    ) {
        // SUCCESS is reserved for success(), which always carries an output path.
        if (status == FfmpegMixStatus.SUCCESS) {
            throw new IllegalArgumentException(
                    "Use success() for a successful mix"
            );
        }
        return new FfmpegMixResult(status, output, message);
    }

    /**
     * @return typed operation status
     */
    public FfmpegMixStatus status() {
        return status;
    }

    /**
     * @return whether a mixed output was created successfully
     */
    public boolean successful() {
        return status == FfmpegMixStatus.SUCCESS;
    }

    /**
     * @return companion file when the service reached the output path phase
     */
    public Optional<Path> output() {
        return Optional.ofNullable(output);
    }

    /**
     * @return diagnostic text, empty on success
     */
    public String message() {
        return message;
    }
}
