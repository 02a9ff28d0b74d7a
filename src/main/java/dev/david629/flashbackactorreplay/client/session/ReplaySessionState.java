/*
 * Lifecycle states of a client replay session, from no session through opening, waiting, binding
 * and association to active, closing or failed.
 */
package dev.david629.flashbackactorreplay.client.session;

public enum ReplaySessionState {
    NO_REPLAY_SESSION,
    REPLAY_OPENING,
    WAITING_FOR_REPLAY_SERVER,
    WAITING_FOR_LEVEL,
    WAITING_FOR_REPLAY_PATH,
    WAITING_FOR_TIMELINE,
    REPLAY_REBINDING,
    ASSOCIATING,
    REPLAY_ACTIVE,
    REPLAY_CLOSING,
    REPLAY_BINDING_FAILED
}
