/*
 * Lifecycle labels for a playback actor; snapshots copy them and ready() requires READY.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

public enum ActorRuntimeState {
    CREATING,
    WAITING_FOR_LEVEL,
    READY,
    CONTROLLED,
    REMOVED,
    FAILED
}
