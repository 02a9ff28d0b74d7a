/*
 * Permits adding an actor only while the replay is open and actor control is off.
 */
package dev.david629.flashbackactorreplay.client;

public final class ActorShortcutPolicy {
    private ActorShortcutPolicy() {}

    public static boolean canAddActor(boolean officialReplayOpen, boolean actorControlActive) {
        return officialReplayOpen && !actorControlActive;
    }
}
