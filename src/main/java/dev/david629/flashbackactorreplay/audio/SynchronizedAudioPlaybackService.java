/*
 * Keeps a software playback clock and drives an audio backend from it. While playing, the position
 * is the stored position plus the elapsed time since anchorNanos multiplied by speed, capped at
 * the backend duration. Each play, pause, seek or speed change rebases the position and anchor
 * under one lock. A daemon thread checks the clock every interval, pauses at the end, and re-seeks
 * the backend when it drifts too far. Backend exceptions move the service to FAILED, after which
 * every call except snapshot and close returns the stored error.
 */
package dev.david629.flashbackactorreplay.audio;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Backend-independent playback clock. All public mutators synchronize on one lock.
 */
public final class SynchronizedAudioPlaybackService implements AudioPlaybackSyncService {

    private static final double MIN_SPEED = 0.05;
    private static final double MAX_SPEED = 16.0;
    /**
     * If the backend position differs from the clock by more than this, the backend is re-seeked.
     * A 0.1 s difference is left alone, while 0.2 s is corrected.
     */
    private static final double DRIFT_TOLERANCE_SECONDS = 0.125;

    private final Object lock = new Object();
    private final AudioPlaybackBackend backend;
    private final LongSupplier nanoTime;
    private final ScheduledExecutorService synchronizer;
    private PlaybackState state = PlaybackState.READY;
    /**
     * This is the position at anchorNanos. It equals the true position only when the state is not
     * PLAYING.
     */
    private double positionSeconds;
    private double speed = 1.0;
    /**
     * A nanoTime reading taken at the last rebase. Elapsed time is measured from it, and it is
     * used only while PLAYING.
     */
    private long anchorNanos;
    private String error = "";

    public SynchronizedAudioPlaybackService(AudioPlaybackBackend backend) {
        this(backend, System::nanoTime, Duration.ofMillis(50));
    }

    /**
     * Accepts an injected clock and check interval. The first check runs one interval after
     * construction.
     */
    SynchronizedAudioPlaybackService(
            AudioPlaybackBackend backend,
            LongSupplier nanoTime,
            Duration interval) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        Objects.requireNonNull(interval, "interval");
        if (interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("Synchronization interval must be positive");
        }
        this.anchorNanos = nanoTime.getAsLong();
        // The thread is a daemon, so a service that is never closed does not keep the JVM alive.
        this.synchronizer = Executors.newSingleThreadScheduledExecutor(runnable ->
                Thread.ofPlatform()
                        .daemon(true)
                        .name("flashback-actor-replay-audio-sync")
                        .unstarted(runnable));
        synchronizer.scheduleAtFixedRate(
                this::synchronizeSafely,
                interval.toMillis(),
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public PlaybackOperationResult play() {
        synchronized (lock) {
            PlaybackOperationResult unavailable = unavailableResult();
            if (unavailable != null) {
                return unavailable;
            }
            // Calling play while already playing succeeds without restarting the backend or moving
            // the anchor.
            if (state == PlaybackState.PLAYING) {
                return PlaybackOperationResult.success();
            }
            try {
                backend.play(positionSeconds, speed);
                // The anchor is taken after backend.play returns, so elapsed time counts from when
                // the backend actually started.
                anchorNanos = nanoTime.getAsLong();
                state = PlaybackState.PLAYING;
                return PlaybackOperationResult.success();
            } catch (Exception exception) {
                return failLocked("Unable to start audio playback", exception);
            }
        }
    }

    @Override
    public PlaybackOperationResult pause() {
        synchronized (lock) {
            PlaybackOperationResult unavailable = unavailableResult();
            if (unavailable != null) {
                return unavailable;
            }
            // Outside PLAYING this only relabels the state, and READY becomes PAUSED without any
            // backend call.
            if (state != PlaybackState.PLAYING) {
                state = PlaybackState.PAUSED;
                return PlaybackOperationResult.success();
            }
            // The clock is frozen before the backend pause. Position 10 at speed 2 with 3 s
            // elapsed becomes 16.
            positionSeconds = currentPositionLocked();
            try {
                backend.pause();
                state = PlaybackState.PAUSED;
                return PlaybackOperationResult.success();
            } catch (Exception exception) {
                return failLocked("Unable to pause audio playback", exception);
            }
        }
    }

    @Override
    public PlaybackOperationResult seek(double positionSeconds) {
        // Bad input is rejected before taking the lock and without touching the state.
        if (!Double.isFinite(positionSeconds) || positionSeconds < 0.0) {
            return PlaybackOperationResult.failure(
                    "Seek position must be a finite non-negative value");
        }
        synchronized (lock) {
            PlaybackOperationResult unavailable = unavailableResult();
            if (unavailable != null) {
                return unavailable;
            }
            // A target past the end is clamped, so seeking to 90 in a 60 s track lands at 60.
            double target = Math.min(positionSeconds, backend.durationSeconds());
            try {
                backend.seek(target);
                this.positionSeconds = target;
                // The anchor is reset so that, while playing, elapsed time counts from the new
                // position.
                anchorNanos = nanoTime.getAsLong();
                return PlaybackOperationResult.success();
            } catch (Exception exception) {
                return failLocked("Unable to seek audio playback", exception);
            }
        }
    }

    @Override
    public PlaybackOperationResult setSpeed(double speed) {
        if (!Double.isFinite(speed) || speed < MIN_SPEED || speed > MAX_SPEED) {
            return PlaybackOperationResult.failure(
                    "Playback speed must be between " + MIN_SPEED + " and " + MAX_SPEED);
        }
        synchronized (lock) {
            PlaybackOperationResult unavailable = unavailableResult();
            if (unavailable != null) {
                return unavailable;
            }
            // The position is rebased at the old speed first. Position 4 with 2 s elapsed at 1.0
            // becomes 6, and the new speed then applies from that point.
            if (state == PlaybackState.PLAYING) {
                positionSeconds = currentPositionLocked();
            }
            try {
                backend.setSpeed(speed);
                this.speed = speed;
                anchorNanos = nanoTime.getAsLong();
                return PlaybackOperationResult.success();
            } catch (Exception exception) {
                return failLocked("Unable to change audio playback speed", exception);
            }
        }
    }

    @Override
    public PlaybackSnapshot snapshot() {
        synchronized (lock) {
            return new PlaybackSnapshot(state, currentPositionLocked(), speed, error);
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // A repeated close returns at once.
            if (state == PlaybackState.CLOSED) {
                return;
            }
            if (state == PlaybackState.PLAYING) {
                positionSeconds = currentPositionLocked();
            }
            // CLOSED is set under the lock, so any later check sees a non-PLAYING state and
            // returns. Waiting for the worker happens outside the lock so a check already in
            // progress can acquire it and finish.
            state = PlaybackState.CLOSED;
        }
        synchronizer.shutdownNow();
        try {
            synchronizer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored, and the backend is still closed.
            Thread.currentThread().interrupt();
        }
        try {
            backend.close();
        } catch (Exception exception) {
            synchronized (lock) {
                // A close failure is recorded as the error, but the state remains CLOSED.
                error = concise(exception);
            }
        }
    }

    /**
     * Returns true only once close has shut down the check thread and that thread has finished.
     */
    public boolean isWorkerTerminated() {
        return synchronizer.isTerminated();
    }

    /**
     * A periodic check that does nothing unless PLAYING. Exceptions are caught because a task
     * scheduled at a fixed rate stops repeating once it throws.
     */
    private void synchronizeSafely() {
        synchronized (lock) {
            if (state != PlaybackState.PLAYING) {
                return;
            }
            try {
                double expected = currentPositionLocked();
                double duration = backend.durationSeconds();
                // When the clock reaches the end, it is pinned to the duration and playback pauses
                // by itself.
                if (expected >= duration) {
                    positionSeconds = duration;
                    backend.pause();
                    state = PlaybackState.PAUSED;
                    return;
                }
                double actual = backend.positionSeconds();
                // A NaN or infinite backend position is also treated as drift. For example, an
                // expected 5.0 with the backend at 5.2 leads to a seek back to 5.0.
                if (!Double.isFinite(actual)
                        || Math.abs(actual - expected) > DRIFT_TOLERANCE_SECONDS) {
                    backend.seek(expected);
                }
            } catch (Exception exception) {
                failLocked("Audio synchronization failed", exception);
            }
        }
    }

    private PlaybackOperationResult unavailableResult() {
        // A null return means that the operation may proceed.
        if (state == PlaybackState.CLOSED) {
            return PlaybackOperationResult.failure("Audio playback service is closed");
        }
        if (state == PlaybackState.FAILED) {
            return PlaybackOperationResult.failure(error);
        }
        return null;
    }

    private double currentPositionLocked() {
        if (state != PlaybackState.PLAYING) {
            return positionSeconds;
        }
        // Negative elapsed time, from a clock earlier than the anchor, counts as zero. The result
        // is converted from nanoseconds to seconds.
        double elapsed = Math.max(0L, nanoTime.getAsLong() - anchorNanos) / 1_000_000_000.0;
        // Position 2 at speed 1.5 with 4 s elapsed gives 8, capped at the backend duration.
        return Math.min(positionSeconds + elapsed * speed, backend.durationSeconds());
    }

    /**
     * Must be called while holding the lock. It records the first failure, and a later pause
     * failure does not overwrite it.
     */
    private PlaybackOperationResult failLocked(String context, Exception exception) {
        state = PlaybackState.FAILED;
        error = context + ": " + concise(exception);
        try {
            backend.pause();
        } catch (Exception ignored) {
            // The playback session itself has already failed; preserve the original error.
        }
        return PlaybackOperationResult.failure(error);
    }

    /**
     * When the exception has a blank or missing message, the simple class name is used instead.
     */
    private static String concise(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message;
    }
}
