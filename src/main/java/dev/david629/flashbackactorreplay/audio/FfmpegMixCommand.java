/*
 * An FFmpeg argument list and its output file. The list is copied into an unmodifiable one and the
 * output path is made absolute.
 */
package dev.david629.flashbackactorreplay.audio;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record FfmpegMixCommand(List<String> arguments, Path output) {
    public FfmpegMixCommand {
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(output, "output");
        // Copying means later changes to the caller's list do not reach this record.
        arguments = List.copyOf(arguments);
        output = output.toAbsolutePath().normalize();
        if (arguments.isEmpty() || arguments.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("FFmpeg arguments must be non-empty and non-null");
        }
    }
}
