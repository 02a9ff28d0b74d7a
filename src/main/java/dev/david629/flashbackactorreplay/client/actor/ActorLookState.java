/*
 * Immutable snapshot of an actor's current and previous rotation values plus four boolean flags,
 * filled by ActiveActorAccess.lookState.
 */
package dev.david629.flashbackactorreplay.client.actor;

public record ActorLookState(
        float yaw,
        float pitch,
        float headYaw,
        float bodyYaw,
        float previousYaw,
        float previousPitch,
        float previousHeadYaw,
        float previousBodyYaw,
        boolean creativeMode,
        boolean allowFlying,
        boolean flying,
        boolean noClip
) {
}
