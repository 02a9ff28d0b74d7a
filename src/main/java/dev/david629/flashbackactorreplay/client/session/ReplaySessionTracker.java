/*
 * Tracks one replay session through a state machine that the caller drives with repeated observe
 * calls, each of which counts as one tick toward the timeout. beginOpening sets a path hint and a
 * server-generation floor. observe then opens a session for a newer server, waits for a ready
 * level and a known path, waits one more observation, and returns ASSOCIATE. The caller reports
 * the result through associated or associationFailed, and calls closed after a CLOSE decision. All
 * state lives in mutable fields, and each returned Decision snapshots them.
 */
package dev.david629.flashbackactorreplay.client.session;

import dev.david629.flashbackactorreplay.bridge.ReplayServerIdentity;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ReplaySessionTracker {
    /**
     * Number of consecutive waiting observations after which binding times out; the constructor
     * rejects values below 1.
     */
    private final int timeoutTicks;

    public enum Action { NONE, OPENING, CLOSE, ASSOCIATE, BINDING_TIMEOUT }

    /**
     * Result of one observe call; a CLOSE carries the session, server, level and path being
     * closed, captured before the fields are cleared, while other actions reflect the tracker
     * after the step.
     */
    public record Decision(
            Action action,
            ReplaySessionState state,
            ReplaySessionId sessionId,
            ReplayServerIdentity replayServer,
            int clientLevelIdentityHash,
            Path replayPath,
            String reason
    ) {
        private static Decision none(ReplaySessionTracker tracker) {
            return new Decision(
                    Action.NONE,
                    tracker.state,
                    tracker.sessionId,
                    tracker.server,
                    tracker.levelIdentityHash,
                    tracker.replayPath(),
                    ""
            );
        }
    }

    private ReplaySessionState state = ReplaySessionState.NO_REPLAY_SESSION;
    /**
     * Increments once per created session and is never reset, not even by clear, so each new
     * session id gets a new number.
     */
    private long sequence;
    /**
     * A server's generation must be strictly above this to start a session; beginOpening sets it,
     * and associated and clear reset it to 0.
     */
    private long minimumServerGeneration;
    private int waitTicks;
    private ReplaySessionId sessionId;
    private ReplayServerIdentity server;
    private int levelIdentityHash;
    /**
     * Path known before binding, taken from beginOpening or the latest observed path; replayPath
     * falls back to it only while boundPath is null.
     */
    private Path openingPathHint;
    private Path boundPath;

    public ReplaySessionTracker(int timeoutTicks) {
        if (timeoutTicks < 1) {
            throw new IllegalArgumentException("timeoutTicks must be positive");
        }
        this.timeoutTicks = timeoutTicks;
    }

    /**
     * Discards any current candidate and starts a new opening attempt, returning the replaced
     * session id, or empty if there was none.
     */
    public Optional<ReplaySessionId> beginOpening(Path pathHint, long currentServerGeneration) {
        Optional<ReplaySessionId> previous = currentSessionId();
        clearCandidate();
        openingPathHint = normalize(pathHint);
        // Negative generations are clamped to 0; a server already at this generation cannot start
        // a session, only a later one.
        minimumServerGeneration = Math.max(0L, currentServerGeneration);
        state = ReplaySessionState.REPLAY_OPENING;
        return previous;
    }

    public Decision observe(
            boolean replayOpen,
            Optional<ReplayServerIdentity> availableServer,
            boolean levelReady,
            int observedLevelIdentityHash,
            Optional<Path> observedReplayPath
    ) {
        Objects.requireNonNull(availableServer, "availableServer");
        Objects.requireNonNull(observedReplayPath, "observedReplayPath");
        // Normalized so it compares equal to boundPath when both name the same file in different
        // forms.
        Path observedPath = observedReplayPath.map(ReplaySessionTracker::normalize).orElse(null);

        // Close checks run first, so a changed server ends the old session in this call and can
        // only start a new one on a later observe.
        if (sessionId != null && shouldClose(
                replayOpen,
                availableServer.orElse(null),
                levelReady,
                observedLevelIdentityHash,
                observedPath
        )) {
            ReplaySessionId closing = sessionId;
            ReplayServerIdentity closingServer = server;
            int closingLevel = levelIdentityHash;
            Path closingPath = replayPath();
            String reason = closeReason(
                    replayOpen,
                    availableServer.orElse(null),
                    levelReady,
                    observedLevelIdentityHash,
                    observedPath
            );
            // If the replay is still open with some server present, the observed path becomes the
            // hint and the state is REPLAY_REBINDING instead of REPLAY_CLOSING.
            boolean rebinding = replayOpen && availableServer.isPresent();
            if (rebinding && observedPath != null) {
                openingPathHint = observedPath;
            }
            clearCandidate();
            state = rebinding ? ReplaySessionState.REPLAY_REBINDING : ReplaySessionState.REPLAY_CLOSING;
            return new Decision(Action.CLOSE, state, closing, closingServer, closingLevel, closingPath, reason);
        }

        // Only servers newer than the one seen when opening began may start a session.
        if (replayOpen && !availableServer.isEmpty() && availableServer.orElseThrow().generation() > minimumServerGeneration) {
            ReplayServerIdentity observedServer = availableServer.orElseThrow();
            // The first eligible observation creates the session at once, before level or path are
            // checked; those inputs are gathered on later calls.
            if (sessionId == null) {
                server = observedServer;
                sessionId = new ReplaySessionId(
                        UUID.randomUUID(),
                        ++sequence,
                        server.generation(),
                        server.identityHash()
                );
                waitTicks = 0;
                state = ReplaySessionState.REPLAY_OPENING;
                if (observedPath != null) {
                    openingPathHint = observedPath;
                }
                return new Decision(
                        Action.OPENING,
                        state,
                        sessionId,
                        server,
                        observedLevelIdentityHash,
                        replayPath(),
                        "new ReplayServer identity"
                );
            }

            // A failed or active session ignores further eligible observations; only a close,
            // beginOpening or clear moves it on.
            if (state == ReplaySessionState.REPLAY_BINDING_FAILED || state == ReplaySessionState.REPLAY_ACTIVE) {
                return Decision.none(this);
            }
            // A zero hash counts as no level, the same as levelReady being false, and each such
            // observation counts toward the timeout.
            if (!levelReady || observedLevelIdentityHash == 0) {
                state = ReplaySessionState.WAITING_FOR_LEVEL;
                return waitOrTimeout();
            }
            levelIdentityHash = observedLevelIdentityHash;
            if (observedPath != null) {
                openingPathHint = observedPath;
            }
            if (replayPath() == null) {
                state = ReplaySessionState.WAITING_FOR_REPLAY_PATH;
                return waitOrTimeout();
            }
            // Binding fixes the path that later path-change closes compare against.
            boundPath = replayPath();
            waitTicks = 0;
            // Wait one more observation for the timeline before associating.
            if (state != ReplaySessionState.WAITING_FOR_TIMELINE) {
                state = ReplaySessionState.WAITING_FOR_TIMELINE;
                return Decision.none(this);
            }
            // Reached on the second consecutive ready observation; associated must be called
            // before the next observe, because every path through observe moves the state off
            // ASSOCIATING.
            state = ReplaySessionState.ASSOCIATING;
            return new Decision(
                    Action.ASSOCIATE,
                    state,
                    sessionId,
                    server,
                    levelIdentityHash,
                    boundPath,
                    "all replay binding inputs are ready"
            );
        }

        // Closing and failed states hold here without waiting or timing out again, until closed,
        // clear or beginOpening.
        if (state == ReplaySessionState.REPLAY_CLOSING || state == ReplaySessionState.REPLAY_BINDING_FAILED) {
            return Decision.none(this);
        }

        // With neither a hint nor a session there is nothing to wait for, and NO_REPLAY_SESSION
        // makes waitOrTimeout reset the counter instead of counting.
        state = openingPathHint == null && sessionId == null
                ? ReplaySessionState.NO_REPLAY_SESSION
                : ReplaySessionState.WAITING_FOR_REPLAY_SERVER;
        return waitOrTimeout();
    }

    /**
     * Confirms an ASSOCIATE decision; the hint and generation floor are dropped because the
     * session now rests on boundPath and the stored server.
     */
    public void associated() {
        if (state != ReplaySessionState.ASSOCIATING) {
            throw new IllegalStateException("Replay session was not associating");
        }
        openingPathHint = null;
        minimumServerGeneration = 0L;
        waitTicks = 0;
        state = ReplaySessionState.REPLAY_ACTIVE;
    }

    public void associationFailed() {
        waitTicks = 0;
        state = ReplaySessionState.REPLAY_BINDING_FAILED;
    }

    /**
     * A hint left by a rebinding close or an unfinished opening puts the tracker in
     * REPLAY_REBINDING instead of idle.
     */
    public void closed() {
        state = openingPathHint == null
                ? ReplaySessionState.NO_REPLAY_SESSION
                : ReplaySessionState.REPLAY_REBINDING;
    }

    public Optional<ReplaySessionId> clear() {
        Optional<ReplaySessionId> previous = currentSessionId();
        clearCandidate();
        openingPathHint = null;
        minimumServerGeneration = 0L;
        state = ReplaySessionState.NO_REPLAY_SESSION;
        return previous;
    }

    public ReplaySessionState state() {
        return state;
    }

    public Optional<ReplaySessionId> currentSessionId() {
        return Optional.ofNullable(sessionId);
    }

    public Optional<Path> currentReplayPath() {
        return Optional.ofNullable(replayPath());
    }

    /**
     * Before activation, only a closed replay, a missing server or a different server closes the
     * session; once active, a lost level, a changed level hash or a changed bound path also closes
     * it.
     */
    private boolean shouldClose(
            boolean replayOpen,
            ReplayServerIdentity observedServer,
            boolean levelReady,
            int observedLevel,
            Path observedPath
    ) {
        if (!replayOpen || observedServer == null) {
            return true;
        }
        // Any identity not equal to the stored one closes the session, whatever its generation.
        if (!observedServer.equals(server)) {
            return true;
        }
        if (state == ReplaySessionState.REPLAY_ACTIVE && (!levelReady || observedLevel == 0)) {
            return true;
        }
        if (state == ReplaySessionState.REPLAY_ACTIVE && observedLevel != levelIdentityHash) {
            return true;
        }
        return state == ReplaySessionState.REPLAY_ACTIVE
                && observedPath != null
                && boundPath != null
                && !boundPath.equals(observedPath);
    }

    /**
     * Tests run in the same order as shouldClose but without the active-state guards, so the first
     * matching cause is reported.
     */
    private String closeReason(
            boolean replayOpen,
            ReplayServerIdentity observedServer,
            boolean levelReady,
            int observedLevel,
            Path observedPath
    ) {
        if (!replayOpen || observedServer == null) {
            return "official replay closed";
        }
        if (!observedServer.equals(server)) {
            return "ReplayServer identity changed";
        }
        if (!levelReady || observedLevel == 0) {
            return "replay ClientLevel closed";
        }
        if (observedLevel != levelIdentityHash) {
            return "replay ClientLevel identity changed";
        }
        if (observedPath != null && boundPath != null && !boundPath.equals(observedPath)) {
            return "official replay path changed";
        }
        return "replay session changed";
    }

    /**
     * Example with timeoutTicks 3: the first two waiting observations return NONE, and the third
     * returns BINDING_TIMEOUT, sets REPLAY_BINDING_FAILED and puts the counter back to 0.
     */
    private Decision waitOrTimeout() {
        if (state == ReplaySessionState.NO_REPLAY_SESSION) {
            waitTicks = 0;
            return Decision.none(this);
        }
        waitTicks++;
        if (waitTicks < timeoutTicks) {
            return Decision.none(this);
        }
        waitTicks = 0;
        state = ReplaySessionState.REPLAY_BINDING_FAILED;
        return new Decision(
                Action.BINDING_TIMEOUT,
                state,
                sessionId,
                server,
                levelIdentityHash,
                replayPath(),
                "replay binding timed out after " + timeoutTicks + " ticks"
        );
    }

    /**
     * Drops the session and its bindings but keeps the hint, generation floor, sequence and state,
     * which each caller sets itself.
     */
    private void clearCandidate() {
        sessionId = null;
        server = null;
        levelIdentityHash = 0;
        boundPath = null;
        waitTicks = 0;
    }

    /**
     * The bound path wins once set; before binding the hint stands in, and null means no path is
     * known.
     */
    private Path replayPath() {
        return boundPath != null ? boundPath : openingPathHint;
    }

    private static Path normalize(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }
}
