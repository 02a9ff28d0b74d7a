/*
 * Maps a bridge compatibility status and a replay session state to a single translation key.
 * Bridge problems take precedence, and the session state is consulted only when the bridge is
 * AVAILABLE.
 */
package dev.david629.flashbackactorreplay.client.session;

import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;

/** Derives one mutually exclusive localized diagnostic from bridge and session state. */
public final class ReplaySessionPresentation {
    private ReplaySessionPresentation() {}

    public static String translationKey(CompatibilityStatus bridge, ReplaySessionState session) {
        // These switch expressions have no default, so a constant added to either enum fails
        // compilation until it is mapped here.
        return switch (bridge) {
            case UNINITIALIZED, VERIFYING -> "flashback_actor_replay.session.initializing";
            case UNSUPPORTED_VERSION -> "flashback_actor_replay.compatibility.unsupported";
            case MISSING_REQUIRED_HOOK -> "flashback_actor_replay.compatibility.missing_hook";
            case INITIALIZATION_FAILED -> "flashback_actor_replay.compatibility.failed";
            case AVAILABLE -> switch (session) {
                case NO_REPLAY_SESSION -> "flashback_actor_replay.project.no_replay";
                // Early waiting states show the connecting key, while later setup and closing
                // states share the initializing key with a bridge that is still verifying.
                case REPLAY_OPENING, WAITING_FOR_REPLAY_SERVER,
                     WAITING_FOR_LEVEL -> "flashback_actor_replay.session.connecting";
                case WAITING_FOR_REPLAY_PATH, WAITING_FOR_TIMELINE,
                     REPLAY_REBINDING, ASSOCIATING,
                     REPLAY_CLOSING -> "flashback_actor_replay.session.initializing";
                case REPLAY_ACTIVE -> "flashback_actor_replay.compatibility.available";
                case REPLAY_BINDING_FAILED -> "flashback_actor_replay.session.binding_failed";
            };
        };
    }
}
