/*
 * Runs a command line under a time limit. ExternalAudioDecoder's package-private constructor
 * accepts any implementation of it.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@FunctionalInterface
public interface CommandRunner {
    CommandRunResult run(List<String> command, Duration timeout) throws IOException, InterruptedException;
}
