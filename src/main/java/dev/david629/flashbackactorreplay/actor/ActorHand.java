package dev.david629.flashbackactorreplay.actor;

/**
 * NONE marks a frame with no active swing or item use.
 */
public enum ActorHand {
    NONE, MAIN_HAND, OFF_HAND
}
