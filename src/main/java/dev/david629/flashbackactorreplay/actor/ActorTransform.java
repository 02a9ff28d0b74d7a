/*
 * The starting position and rotation of an actor; the constructor requires a position and finite
 * yaw and pitch.
 */
package dev.david629.flashbackactorreplay.actor;

import java.util.Objects;

/** Position and rotation of an actor. */
public record ActorTransform(ActorVec3 position, float yaw, float pitch) {
    public ActorTransform {
        Objects.requireNonNull(position, "position");
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("rotation must be finite");
        }
    }
}
