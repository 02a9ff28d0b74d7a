/*
 * Runs one mix from start to finish and reports every expected outcome as an FfmpegMixResult. mix
 * derives the companion path and stops early if FFmpeg is absent or the companion already exists.
 * It then asks FfmpegMixCommandBuilder for arguments and points the final argument at a uniquely
 * named partial file beside the companion. Only a run that did not time out, reported success and
 * left a non-empty partial file is moved to the companion path. Every other outcome after FFmpeg
 * is started deletes the partial file. The fields are fixed at construction, and each mix call
 * works only on its own request.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Runs FFmpeg without shell interpolation and promotes a successful result with a no-replace
 * move.
 */
public final class FfmpegMixService {

    /**
     * Upper bound on a single FFmpeg run; when it is exceeded the run is reported as TIMEOUT.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(30);

    /**
     * Empty when no binary was found, in which case every mix reports FFMPEG_UNAVAILABLE after
     * only checking the request's path.
     */
    private final Optional<Path> ffmpegExecutable;
    private final FfmpegMixCommandBuilder commandBuilder;
    private final CommandRunner commandRunner;
    private final Duration timeout;

    public FfmpegMixService(Optional<Path> ffmpegExecutable) {
        this(
                ffmpegExecutable,
                new FfmpegMixCommandBuilder(),
                new ProcessBuilderCommandRunner(),
                DEFAULT_TIMEOUT
        );
    }

    /**
     * Creates a service whose FFmpeg binary is found by {@link FfmpegLocator}.
     *
     * @param configuredFfmpegPath optional config value
     * @return configured mix service
     */
    public static FfmpegMixService discover(Optional<Path> configuredFfmpegPath) {
        return new FfmpegMixService(
                new FfmpegLocator().discover(configuredFfmpegPath)
        );
    }

    /**
     * Package-private so a different builder, runner or timeout can be supplied; the public
     * constructor fills in the defaults.
     */
    FfmpegMixService(
            Optional<Path> ffmpegExecutable,
            FfmpegMixCommandBuilder commandBuilder,
            CommandRunner commandRunner,
            Duration timeout
    ) {
        this.ffmpegExecutable = Objects.requireNonNull(
                        ffmpegExecutable,
                        "ffmpegExecutable"
                )
                .map(path -> path.toAbsolutePath().normalize());
        this.commandBuilder = Objects.requireNonNull(
                commandBuilder,
                "commandBuilder"
        );
        this.commandRunner = Objects.requireNonNull(
                commandRunner,
                "commandRunner"
        );
        this.timeout = Objects.requireNonNull(timeout, "timeout");
    }

    /**
     * Runs FFmpeg if available, blocking until it finishes or times out.
     *
     * @param request mix request
     * @return typed result
     */
    public FfmpegMixResult mix(FfmpegMixRequest request) {
        Objects.requireNonNull(request, "request");
        final Path expectedOutput;
        try {
            // Deriving the path first lets a video without a usable file name or extension fail as
            // INVALID_REQUEST, before FFmpeg's presence is considered.
            expectedOutput = FfmpegMixCommandBuilder.deriveOutputPath(
                    request.officialVideo()
            );
        } catch (IllegalArgumentException exception) {
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.INVALID_REQUEST,
                    null,
                    exception.getMessage()
            );
        }
        if (ffmpegExecutable.isEmpty()) {
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.FFMPEG_UNAVAILABLE,
                    expectedOutput,
                    "FFmpeg was not found; the official video remains unchanged"
            );
        }
        // This early check avoids running FFmpeg for nothing. A companion that appears after this
        // point is still caught by the no-replace move below.
        if (Files.exists(expectedOutput)) {
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.OUTPUT_ALREADY_EXISTS,
                    expectedOutput,
                    "Mixed output already exists; it was not overwritten"
            );
        }
        final FfmpegMixCommand command;
        try {
            // IllegalArgumentException from the builder maps to INVALID_REQUEST, and IOException
            // maps to IO_ERROR. In both cases the expected output path is still reported.
            command = commandBuilder.build(ffmpegExecutable.orElseThrow(), request);
        } catch (IllegalArgumentException exception) {
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.INVALID_REQUEST,
                    expectedOutput,
                    exception.getMessage()
            );
        } catch (IOException exception) {
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.IO_ERROR,
                    expectedOutput,
                    exception.getMessage()
            );
        }
        // Example: take.actor-replay-mixed.mp4 becomes take.actor-replay-mixed.partial-<random
        // UUID>.mp4 in the same directory, so concurrent mixes of the same video do not share a
        // temporary file.
        Path temporaryOutput = temporaryOutputPath(command.output());
        List<String> temporaryArguments = new ArrayList<>(command.arguments());
        // The final argument is always the output path built by FfmpegMixCommandBuilder.
        temporaryArguments.set(
                temporaryArguments.size() - 1,
                temporaryOutput.toString()
        );
        // The rebuilt command pairs the new argument list with the temporary path, so both
        // describe the same file.
        FfmpegMixCommand temporaryCommand = new FfmpegMixCommand(
                temporaryArguments,
                temporaryOutput
        );
        try {
            CommandRunResult result = commandRunner.run(
                    temporaryCommand.arguments(),
                    timeout
            );
            if (result.timedOut()) {
                cleanupTemporary(temporaryOutput);
                return FfmpegMixResult.failure(
                        FfmpegMixStatus.TIMEOUT,
                        command.output(),
                        "FFmpeg mixing timed out"
                );
            }
            if (!result.successful()) {
                cleanupTemporary(temporaryOutput);
                return FfmpegMixResult.failure(
                        FfmpegMixStatus.PROCESS_FAILED,
                        command.output(),
                        "FFmpeg mixing failed (exit "
                                + result.exitCode()
                                + ")"
                );
            }
            // Checking for a non-empty regular file guards against an exit status of success that
            // left nothing usable. Promoting an empty file would block every later attempt,
            // because the companion would then already exist.
            if (
                    !Files.isRegularFile(temporaryOutput)
                    || Files.size(temporaryOutput) == 0L
            ) {
                cleanupTemporary(temporaryOutput);
                return FfmpegMixResult.failure(
                        FfmpegMixStatus.PROCESS_FAILED,
                        command.output(),
                        "FFmpeg reported success but produced no mixed output"
                );
            }
            // The file is moved only after all checks pass, so the companion path never holds
            // partial FFmpeg output.
            moveWithoutReplacing(temporaryOutput, command.output());
            return FfmpegMixResult.success(command.output());
        } catch (FileAlreadyExistsException exception) {
            cleanupTemporary(temporaryOutput);
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.OUTPUT_ALREADY_EXISTS,
                    command.output(),
                    "Mixed output appeared while FFmpeg was running; it was not overwritten"
            );
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            cleanupTemporary(temporaryOutput);
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.IO_ERROR,
                    command.output(),
                    "FFmpeg mixing was interrupted"
            );
        } catch (IOException exception) {
            cleanupTemporary(temporaryOutput);
            return FfmpegMixResult.failure(
                    FfmpegMixStatus.IO_ERROR,
                    command.output(),
                    exception.getMessage()
            );
        }
    }

    private static Path temporaryOutputPath(Path output) {
        // FFmpeg writes to a temporary sibling first. Keep the media extension so FFmpeg can
        // infer the muxer.
        String name = output.getFileName().toString();
        // The name always contains a dot here, because it came from deriveOutputPath, which
        // rejects names without an extension.
        int extensionIndex = name.lastIndexOf('.');
        String temporaryName = name.substring(0, extensionIndex)
                + ".partial-"
                + UUID.randomUUID()
                + name.substring(extensionIndex);
        return output.resolveSibling(temporaryName);
    }

    private static void moveWithoutReplacing(
            Path source,
            Path target
    ) throws IOException {
        // REPLACE_EXISTING is never passed so an unexpected file at the final path cannot be
        // overwritten.
        Files.move(source, target);
    }

    /**
     * Deletion failures are not reported. The file is instead scheduled for removal when the JVM
     * exits, and the mix result is kept unchanged.
     */
    private static void cleanupTemporary(Path output) {
        try {
            Files.deleteIfExists(output);
        } catch (IOException ignored) {
            output.toFile().deleteOnExit();
        }
    }
}
