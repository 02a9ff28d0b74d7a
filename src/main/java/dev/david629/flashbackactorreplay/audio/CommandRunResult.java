/*
 * An external command's exit code, timeout flag and output, which is never null. The command
 * succeeded only if it did not time out and exited with zero.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Objects;

public record CommandRunResult(int exitCode, boolean timedOut, String output) {
    public CommandRunResult {
        output = Objects.requireNonNullElse(output, "");
    }

    public boolean successful() {
        return !timedOut && exitCode == 0;
    }
}
