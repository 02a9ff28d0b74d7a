/*
 * Tracks one attempt to move an actor back to a target replay tick, and on each observe call
 * decides whether the reset has finished, is still waiting, has timed out, or no longer applies
 * because the replay closed or the session or server changed. The caller supplies monotonic
 * nanosecond timestamps and the current replay state. An official completion signal finishes the
 * attempt at once; otherwise two observations in a row with the level ready and the tick within
 * one of the target finish it. shouldLogWaiting limits waiting log lines to one per second.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.bridge.ReplayServerIdentity;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

public final class ActorResetAttempt {
    public static final int TICK_TOLERANCE = 1;
    public static final int REQUIRED_STABLE_CLIENT_TICKS = 2;
    public static final long TIMEOUT_NANOS = Duration.ofSeconds(10).toNanos();
    private static final long WAITING_LOG_INTERVAL_NANOS = Duration.ofSeconds(1).toNanos();

    public enum Result {
        WAITING,
        COMPLETE_OFFICIAL_SIGNAL,
        COMPLETE_STABLE_POSITION,
        SESSION_CHANGED,
        TIMED_OUT
    }

    private final UUID recordingAttemptId;
    private final UUID sessionId;
    private final UUID actorId;
    private final ReplayServerIdentity replayServer;
    private final int targetTick;
    private final long startedNanos;
    private int stableClientTicks;
    private long lastWaitingLogNanos;

    public ActorResetAttempt(UUID recordingAttemptId, UUID sessionId, UUID actorId, ReplayServerIdentity replayServer,
                             int targetTick, long startedNanos) {
        this.recordingAttemptId = Objects.requireNonNull(recordingAttemptId, "recordingAttemptId");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.actorId = Objects.requireNonNull(actorId, "actorId");
        this.replayServer = Objects.requireNonNull(replayServer, "replayServer");
        if (targetTick < 0) {
            throw new IllegalArgumentException("targetTick must not be negative");
        }
        if (startedNanos < 0) {
            throw new IllegalArgumentException("startedNanos must not be negative");
        }
        this.targetTick = targetTick;
        this.startedNanos = startedNanos;
        // Starts one interval before the start time, so a shouldLogWaiting call at startedNanos
        // already returns true.
        this.lastWaitingLogNanos = startedNanos - WAITING_LOG_INTERVAL_NANOS;
    }

    /**
     * Session and server checks run before the official signal, so a signal that arrives after the
     * session changed is not counted. With target 100, ticks 99 then 101 raise the counter to 1
     * and then 2, giving COMPLETE_STABLE_POSITION on the second call. A completing observation
     * wins even after ten seconds, because the timeout is checked last.
     */
    public Result observe(long nowNanos, UUID currentSessionId, ReplayServerIdentity currentReplayServer,
                          boolean replayOpen, boolean levelReady, int currentTick, boolean officialCompletion) {
        if (nowNanos < startedNanos) {
            throw new IllegalArgumentException("monotonic time moved backwards");
        }
        // A null currentSessionId fails equals and also yields SESSION_CHANGED.
        if (!replayOpen || !sessionId.equals(currentSessionId) || !replayServer.equals(currentReplayServer)) {
            return Result.SESSION_CHANGED;
        }
        if (officialCompletion) {
            return Result.COMPLETE_OFFICIAL_SIGNAL;
        }
        if (levelReady && withinTolerance(currentTick, targetTick)) {
            stableClientTicks++;
            if (stableClientTicks >= REQUIRED_STABLE_CLIENT_TICKS) {
                return Result.COMPLETE_STABLE_POSITION;
            }
        } else {
            // Any unready or off-target observation resets the run, so the required ticks must be
            // consecutive.
            stableClientTicks = 0;
        }
        return nowNanos - startedNanos >= TIMEOUT_NANOS ? Result.TIMED_OUT : Result.WAITING;
    }

    public boolean shouldLogWaiting(long nowNanos) {
        if (nowNanos - lastWaitingLogNanos < WAITING_LOG_INTERVAL_NANOS) {
            return false;
        }
        lastWaitingLogNanos = nowNanos;
        return true;
    }

    public long elapsedMillis(long nowNanos) {
        // A time before the start clamps to zero, and the integer division truncates, so 1_999_999
        // ns gives 1 ms.
        return Math.max(0, nowNanos - startedNanos) / 1_000_000L;
    }

    public static boolean withinTolerance(int currentTick, int targetTick) {
        // Widening to long keeps the subtraction from overflowing, for example Integer.MIN_VALUE
        // against Integer.MAX_VALUE.
        return Math.abs((long) currentTick - targetTick) <= TICK_TOLERANCE;
    }

    public UUID recordingAttemptId() { return recordingAttemptId; }
    public UUID sessionId() { return sessionId; }
    public UUID actorId() { return actorId; }
    public ReplayServerIdentity replayServer() { return replayServer; }
    public int targetTick() { return targetTick; }
    public int stableClientTicks() { return stableClientTicks; }
}
