/*
 * Visibility outcomes of a playback decision; the runtime branches specially only on
 * AUTHORITATIVELY_CONTROLLED.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

public enum ActorPlaybackVisibility {
    VISIBLE,
    ACTOR_HIDDEN,
    OUTSIDE_PRESENCE,
    EXCLUDED_FROM_EXPORT,
    AUTHORITATIVELY_CONTROLLED
}
