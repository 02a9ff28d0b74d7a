/*
 * Runs an external command with a time limit and returns its exit code, a timed-out flag and its
 * combined output. Output is drained on a virtual thread while the caller waits, and at most the
 * first 64 KiB is kept. When the process outlives the timeout, it is first asked to stop, then
 * killed, and the reader thread is given a bounded time to finish.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class ProcessBuilderCommandRunner implements CommandRunner {

    /**
     * Once this cap is reached, output is still read but thrown away, so the child process does
     * not stall on a full pipe.
     */
    private static final int MAX_CAPTURED_OUTPUT = 64 * 1024;

    @Override
    public CommandRunResult run(List<String> arguments, Duration timeout)
            throws IOException, InterruptedException {
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(timeout, "timeout");
        if (arguments.isEmpty() || arguments.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("A process command must contain non-null arguments");
        }
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("Process timeout must be positive");
        }

        // stderr is merged into stdout, so one reader thread can drain both streams.
        Process process = new ProcessBuilder(List.copyOf(arguments))
                .redirectErrorStream(true)
                .start();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        AtomicReference<IOException> readerFailure = new AtomicReference<>();
        Thread reader = Thread.ofVirtual()
                .name("flashback-actor-replay-process-output")
                .start(() -> {
                    try (InputStream input = process.getInputStream()) {
                        byte[] buffer = new byte[4 * 1024];
                        int remaining = MAX_CAPTURED_OUTPUT;
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Reading continues after the cap so that the pipe keeps emptying
                            // until the process closes it.
                            if (remaining > 0) {
                                int accepted = Math.min(read, remaining);
                                captured.write(buffer, 0, accepted);
                                remaining -= accepted;
                            }
                        }
                    } catch (IOException exception) {
                        readerFailure.set(exception);
                    }
                });

        boolean exited = false;
        try {
            exited = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            // The process is escalated from a normal destroy, given 500 ms, to a forced kill with
            // a further 2 s wait.
            if (!exited) {
                process.destroy();
                if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                    process.waitFor(2, TimeUnit.SECONDS);
                }
            }
        } finally {
            // This also runs when waitFor is interrupted, so the child is not left running when
            // InterruptedException propagates.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            // The join is bounded so that a reader stuck on a pipe held open elsewhere cannot hang
            // the caller.
            reader.join(2_000);
            if (reader.isAlive()) {
                reader.interrupt();
            }
        }

        IOException outputFailure = readerFailure.get();
        // A read failure is reported only for a normal exit. After a timeout, the kill closes the
        // stream, so a read error there is expected.
        if (outputFailure != null && exited) {
            throw outputFailure;
        }
        // A timed-out run reports exit code -1 and timedOut=true, with whatever output was
        // captured before the kill.
        int exitCode = exited ? process.exitValue() : -1;
        return new CommandRunResult(
                exitCode,
                !exited,
                captured.toString(StandardCharsets.UTF_8));
    }
}
